/*
 * Base activity that lets subclasses install a Toolbar as the support action bar and set its
 * title, which is formatted through StringUtils.formatTitle.
 */
package app.common;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util2.StringUtils;

public abstract class ToolbarActivity extends AppCompatActivity {

    private ActionBar actionBar;

    public void setActionBarTitle( String title){
        // If there is no support action bar, for example because setToolbar has not run yet, the
        // title is dropped without an error.
        if( getSupportActionBar() != null){
            getSupportActionBar().setTitle( StringUtils.formatTitle( title ) );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
    }

    protected void setToolbar(Toolbar toolbar){
        setSupportActionBar( toolbar);
    }
}
