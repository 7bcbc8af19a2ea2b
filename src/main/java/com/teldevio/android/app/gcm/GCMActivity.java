/*
 * Lists the push messages stored in the gcm table, highest Id first, and lets the user manage
 * them. onResume reloads the whole list through the adapter's loadItems, so anything stored while
 * the screen was hidden appears on return. Swiping a row removes it from the adapter's list and
 * deletes its row by Id. Tapping a row opens DeviceListActivity for that message's device. The
 * floating button deletes every stored message and closes the screen. The adapter owns the
 * in-memory list, and the activity only changes it through getItem, removeItem and loadItems.
 */
package com.teldevio.android.app.gcm;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.Logger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teldevio.android.app.DeviceListActivity;
import com.wundasmart.app.R;

import app.util2.DatabaseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GCMActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private GcmMessageAdapter adapter;
    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcm);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar on the line above makes this non-null; the up arrow it shows is
        // handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dbHelper = new DatabaseHelper(this);

        recyclerView = findViewById(R.id.rc_listview);
        // Adding or removing rows does not change the RecyclerView's own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty; rows are filled in onResume, which always runs after onCreate.
        adapter = new GcmMessageAdapter();
        recyclerView.setAdapter(adapter);

        // Drag flags are 0, so rows cannot be dragged and onMove is never used; a swipe in either
        // direction deletes the row.
        ItemTouchHelper.SimpleCallback intemtouch = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewholder, int i) {
                // The position is read at swipe time because earlier deletions shift the positions
                // of later rows.
                int position = ((GcmMessageAdapter.MessageViewHolder) viewholder).getAdapterPosition();
                GcmMessageAdapter.MessageEntry item = adapter.getItem(position);

                adapter.notifyItemRemoved(position);
                adapter.removeItem(position);

                Logger.debug("", "Delete wifi_item: " + item.id);
                // The list and the gcm table are changed separately; loadItems rebuilds the list
                // from the table on the next onResume.
                dbHelper.deleteMessage(item.id);
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder v1, RecyclerView.ViewHolder v2) {
                return false;
            }
        };
        new ItemTouchHelper(intemtouch).attachToRecyclerView(recyclerView);

        FloatingActionButton fab = findViewById(R.id.btn_ClearAllNotification);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is not refreshed here because finish closes the screen straight away.
                dbHelper.deleteAll();
                finish();
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The home id is the up arrow enabled in onCreate; it closes this screen instead of
        // navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // notifyDataSetChanged is used because loadItems replaces every entry, so no finer change
        // notice applies.
        adapter.loadItems(dbHelper);
        adapter.notifyDataSetChanged();
    }

    /**
     * Declared with the raw Adapter type, so getItem, bind and onBindViewHolder each cast to the
     * concrete entry and holder types.
     */
    class GcmMessageAdapter extends RecyclerView.Adapter {

        /**
         * One row of the gcm table; date is epoch milliseconds, as passed to new Date in bind.
         */
        class MessageEntry {
            public long id;
            public long date;
            public int deviceId;
            public String message;
            public String topic;
        }

        public class MessageViewHolder extends RecyclerView.ViewHolder {
            public TextView dateView;
            public View container;
            public TextView messageView;
            public TextView titleView;

            public MessageViewHolder(View itemView) {
                super(itemView);

                container = itemView;
                dateView = itemView.findViewById(R.id.tv_gcm_date);
                titleView = itemView.findViewById(R.id.tv_gcm_title);
                messageView = itemView.findViewById(R.id.tv_gcm_message);
            }
        }

        /**
         * Raw ArrayList, so every read needs a cast to MessageEntry.
         */
        private ArrayList items = new ArrayList<MessageEntry>();
        /**
         * 24-hour pattern with seconds, such as "2000-01-31 14:05:09"; the constructor sets the
         * device's default time zone.
         */
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public GcmMessageAdapter() {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }

        public GcmMessageAdapter.MessageEntry getItem(int position) {
            return (MessageEntry) items.get(position);
        }

        public void bind(MessageViewHolder holder, int position) {
            final MessageEntry entry = (MessageEntry) items.get(position);
            holder.dateView.setText(dateFormat.format(new Date(entry.date)));
            holder.titleView.setText(entry.topic);

            // An empty message hides its TextView, so the row collapses to the title and date.
            holder.messageView.setVisibility(entry.message.length() > 0 ? View.VISIBLE : View.GONE);
            holder.messageView.setText(entry.message);

            // The listener is set again on every bind because holders are recycled and must open
            // the device of their current entry.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GCMActivity.this, DeviceListActivity.class);
                    // Same extra key as the notification intent built in
                    // MyFirebaseMessagingService, so both paths open DeviceListActivity the same
                    // way.
                    intent.putExtra("com.teldevio.android.app.ARG_AUTO_CONNECT_DEVICE_ID", entry.deviceId);
                    startActivity(intent);
                }
            });
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gcm_message, parent, false);
            MessageViewHolder vh = new MessageViewHolder(v);
            return vh;

        }

        /**
         * Clearing first lets this run on every onResume without duplicating rows; cursor columns
         * 0 to 4 follow the order of the SELECT list.
         */
        public void loadItems(DatabaseHelper dbHelper) {

            items.clear();

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT Id, Date, DevId, Topic, Message FROM gcm ORDER BY Id DESC;",
                    null);

            while (cursor.moveToNext()) {
                Logger.debug("GCM", "Item");
                MessageEntry e = new MessageEntry();
                e.id = cursor.getLong(0);
                e.date = cursor.getLong(1);
                e.deviceId = cursor.getInt(2);
                e.topic = cursor.getString(3);
                e.message = cursor.getString(4);
                items.add(e);
            }

            cursor.close();
            // The database is closed after each load; the next getReadableDatabase call opens it
            // again.
            db.close();
        }

        /**
         * Only changes the list; the caller must send the matching notify call to the
         * RecyclerView.
         */
        public void removeItem(int i) {
            items.remove(i);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageViewHolder h = (MessageViewHolder) holder;
            bind(h, position);
        }
    }
}
