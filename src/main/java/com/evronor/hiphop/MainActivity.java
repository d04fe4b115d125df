package com.evronor.hiphop;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the radio screens by title and opens the chosen one. R.array.activity_000_classes
 * names it as the screens' parent, so Up from a screen returns here.
 */
public class MainActivity extends ListActivity {

    static final Class<?>[] SCREENS = {Radio75510.class, Radio75511.class, Radio75513.class, Radio75514.class, Radio75515.class,
            Radio75516.class, Radio75517.class, Radio75519.class, Radio75520.class, Radio75521.class};
    static final Integer[] TITLES = {R.string.Radio75510_activity_title,
            R.string.Radio75511_activity_title,
            R.string.Radio75513_activity_title,
            R.string.Radio75514_activity_title,
            R.string.Radio75515_activity_title,
            R.string.Radio75516_activity_title,
            R.string.Radio75517_activity_title,
            R.string.Radio75519_activity_title,
            R.string.Radio75520_activity_title,
            R.string.Radio75521_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
