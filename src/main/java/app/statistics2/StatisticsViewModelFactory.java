/*
 * Builds a RoomStatisticsViewModel around the StatisticsUpdater passed in at construction. The
 * one-argument create ignores which class is requested and always returns that model type.
 */
package app.statistics2;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.viewmodel.CreationExtras;

import statistics.StatisticsUpdater;

public final class StatisticsViewModelFactory implements ViewModelProvider.Factory {
    private final StatisticsUpdater statisticsData;

    public StatisticsViewModelFactory(StatisticsUpdater statisticsData) {
        Intrinsics.checkNotNullParameter(statisticsData, "statisticsData");
        this.statisticsData = statisticsData;
    }

    @Override
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // Every call makes a new model, and all of them share the same StatisticsUpdater.
        return new RoomStatisticsViewModel(this.statisticsData);
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        // The interface's default implementation falls through to the one-argument create above.
        return ViewModelProvider.Factory.super.create(modelClass, extras);
    }
}
