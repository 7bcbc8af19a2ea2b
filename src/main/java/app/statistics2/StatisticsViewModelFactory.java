package app.statistics2;

import androidx.lifecycle.i0_2;
import androidx.lifecycle.k0_2;
import androidx.lifecycle.l0_2;

import n9.m_2;

import o1.a_2;

import statistics.StatisticsUpdater;

/**
 * Builds view models that all share the one StatisticsUpdater given here.
 */
public final class StatisticsViewModelFactory implements k0_2.b_2 {
    private final StatisticsUpdater statisticsData;

    public StatisticsViewModelFactory(StatisticsUpdater statisticsData) {
        m_2.e(statisticsData, "statisticsData");
        this.statisticsData = statisticsData;
    }

    @Override
    public i0_2 a(Class modelClass) {
        m_2.e(modelClass, "modelClass");
        // modelClass is not consulted; every request yields a new RoomStatisticsViewModel.
        return new RoomStatisticsViewModel(this.statisticsData);
    }

    @Override
    public i0_2 b(Class modelClass, a_2 extras) {
        return l0_2.b(this, modelClass, extras);
    }
}
