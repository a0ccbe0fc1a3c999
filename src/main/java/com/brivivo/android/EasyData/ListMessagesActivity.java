/*
 * Shows the message list held by the shared FEDController, lets the user pick one row, and routes
 * to the read, write, job-list or main screens. The chosen row position lives in
 * FEDController._messPoSelected: onListItemClick writes it, the adapter reads it to colour rows,
 * loadMessage scrolls to it, and the Read button refuses to open a message while it is -1. When
 * started with an ORDER_ID extra the screen works for that order, so Close returns to the job
 * screen and Write passes the order on. A handler task redraws the list every second, and
 * onDestroy removes that task.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivivo.android.EasyData.Model.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListMessagesActivity extends ListActivity {

    /**
     * Created only by loadMessage, which runs only when the shared list exists, so this stays null
     * otherwise.
     */
    private MessageAdapter m_adapter;
    /**
     * Refers to the same list object as FEDController._lm, so the adapter shows whatever is added
     * to or removed from that shared list.
     */
    private ArrayList<Message> m_message = null;
    protected Handler _taskHandler = new Handler();
    /**
     * While false, the refresh task in setTimer posts itself again after each run.
     */
    protected Boolean _isComplete = false;
    /**
     * Null or empty means the screen is not tied to an order; the click handlers read this when
     * clicked, so they see the value set after initLayout.
     */
    private String _orderID = "";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_messages);

        initLayout();

        _orderID = getIntent().getStringExtra("ORDER_ID");
        // With no order, the controller's job selection is cleared.
        if (TextUtils.isEmpty(_orderID)) {
            FEDController.getInstance().setJobSelected("");
        }
    }

    private void initLayout() {
        // Init runs before _lm is read, so the controller is set up for this screen first.
        FEDController.getInstance().Init(this);

        if (FEDController.getInstance()._lm != null)
        {
            m_message = FEDController.getInstance()._lm;
        }
        // Only the flag is reset; _messPoSelected keeps its value, so a row chosen earlier is
        // still highlighted and scrolled to.
        FEDController.getInstance()._isMessageSelected = false;
        // The timer starts only together with the adapter it refreshes.
        if (m_message != null)
        {
            loadMessage();
            setTimer();
        }

        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an order, the selection is cleared and both _messagesIndex values 0 and
                // 1 lead to the main screen; any other value leaves the user on this screen.
                if (TextUtils.isEmpty(_orderID))
                {
                    FEDController.getInstance()._messPoSelected = -1;
                    if (FEDController.getInstance()._messagesIndex == 0)
                    {
                        callMain();
                    }
                    else if (FEDController.getInstance()._messagesIndex == 1)
                    {
                        callMain();
                    }
                } else {
                    showJob();
                }
            }
        });

        Button btnRead = findViewById(R.id.mRead);
        btnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A message counts as chosen only if a position is stored and the shared list is
                // non-empty; the position is not compared with the list size here.
                if (FEDController.getInstance()._messPoSelected == -1 ||
                        FEDController.getInstance()._lm == null ||
                        FEDController.getInstance()._lm.size() <= 0) {
                    Toast.makeText(getApplicationContext(), "Message did not selected", Toast.LENGTH_LONG).show();
                } else {
                    callReadMessage();
                }
            }
        });

        Button btnJobs = findViewById(R.id.mJobs);
        btnJobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callListJob();
            }
        });

        Button btnWrite = findViewById(R.id.mWrite);
        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callWriteMessages();
            }
        });
    }

    @Override
    protected void onDestroy() {
        _taskHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Stored in the controller rather than in this screen, so the choice is still there after
        // moving to another screen.
        FEDController.getInstance()._messPoSelected = position;
        FEDController.getInstance()._isMessageSelected = true;
        // Highlights the tapped row at once; a row highlighted earlier keeps its colour until the
        // next redraw, when getView colours only the stored position.
        v.setBackgroundColor(Color.parseColor("#FF8C00"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back clears the selection, then follows the same _messagesIndex rule as Close.
            FEDController.getInstance()._messPoSelected = -1;

            if (FEDController.getInstance()._messagesIndex == 0) {
                callMain();
            } else if (FEDController.getInstance()._messagesIndex == 1) {
                callMain();
            }

            return true;

        } else if (keyCode == KeyEvent.KEYCODE_HOME) {

            callMain();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes this screen before starting the main one, so it is not left in the back stack.
     */
    public void callMain() {
        Intent i = new Intent(ListMessagesActivity.this, EasyDataActivity.class);
        finishFromChild(ListMessagesActivity.this);
        startActivity(i);
    }

    public void callReadMessage() {
        Intent i = new Intent(ListMessagesActivity.this, ReadMessageActivity.class);
        finishFromChild(ListMessagesActivity.this);
        startActivity(i);
    }

    /**
     * Sets _writeMessageIndex to 0 to mark that writing started from this list. With an order,
     * this screen is not finished, and the order ID goes with the intent.
     */
    public void callWriteMessages() {
        FEDController.getInstance()._writeMessageIndex = 0;
        Intent i = new Intent(ListMessagesActivity.this, WriteMessageActivity.class);
        if (TextUtils.isEmpty(_orderID))
        {
            finishFromChild(ListMessagesActivity.this);
        } else {
            i.putExtra("ORDER_ID", _orderID);
        }

        startActivity(i);
    }

    public void callListJob() {
        Intent i = new Intent(ListMessagesActivity.this, ListJobsActivity.class);
        finishFromChild(ListMessagesActivity.this);
        startActivity(i);
    }

    /**
     * Opens the job screen for the current order, passing the ID only when one was given.
     */
    public void showJob() {
        Intent i = new Intent(ListMessagesActivity.this, AssignJobActivity.class);
        if (!TextUtils.isEmpty(_orderID))
        {
            i.putExtra("ORDER_ID", _orderID);
        }
        finishFromChild(ListMessagesActivity.this);
        startActivity(i);
    }

    /**
     * Draws one message per row, using the same list it was given, and colours the row whose
     * position matches the stored selection.
     */
    private class MessageAdapter extends ArrayAdapter<Message> {
        private ArrayList<Message> items;
        private final Activity context;

        public MessageAdapter(Activity context, int textViewResourceId, ArrayList<Message> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused and a new one is inflated only when none is offered.
            if (v == null) {
                LayoutInflater vi = context.getLayoutInflater();
                v = vi.inflate(R.layout.messages_item, null);
            }
            Message mess = items.get(position);
            if (mess != null) {
                TextView timeText = v.findViewById(R.id.time);
                if (timeText != null) {
                    // The row header is the received time, followed by " from " and the recipient
                    // only when the recipient is non-empty; an empty recipient gives the time
                    // alone.
                    String timeLine = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(mess.getReceivedDate());
                    timeLine = timeLine +  (mess.getRecipient().length() > 0 ? " from "+ mess.getRecipient() : "");
                    timeText.setText(timeLine);
                }

                TextView content = v.findViewById(R.id.content);
                if (content != null) {
                    // Carriage returns become newlines so they show as line breaks; "a\rb" shows
                    // on two lines, and "a\r\nb" becomes "a\n\nb" with a blank line between.
                    String s = mess.getContent().replace('\r', '\n');
                    content.setText(s);
                }
                // Both branches set the background because recycled views keep the colour of the
                // row they last showed.
                if (position == FEDController.getInstance()._messPoSelected) {
                    v.setBackgroundColor(Color.parseColor("#FF8C00"));
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return v;
        }
    }

    /**
     * Binds the adapter to the shared list; later changes reach the screen through
     * notifyDataSetChanged, which setTimer calls.
     */
    protected void loadMessage() {
        try {
            m_adapter = new MessageAdapter(ListMessagesActivity.this, R.layout.messages_item, m_message);

            setListAdapter(m_adapter);
            m_adapter.setNotifyOnChange(true);

            // Scrolls back to a row chosen before the screen was recreated.
            if (FEDController.getInstance()._messPoSelected >= 0) {
                this.setSelection(FEDController.getInstance()._messPoSelected);
            }
        } catch (Exception ex) {
            // Any failure while binding leaves the list empty and shows only a toast.
            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
            return;
        }
	}

    protected void setTimer() {
        try {
            // Redraws the message list every second until _isComplete is set or the screen is destroyed
            Runnable mTask = new Runnable() {
                @Override
                public void run() {
                    // The redraw goes through runOnUiThread so the adapter is changed on the UI
                    // thread.
                    ListMessagesActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            m_adapter.notifyDataSetChanged();
                        }
                    });
                    if(!_isComplete) {
                        // The same runnable is posted again, 1000 ms after each run.
                        _taskHandler.postDelayed(this, 1000);
                    }
                }
            };

            // The first redraw happens one second after the screen is set up.
            _taskHandler.postDelayed(mTask, 1000);

        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Loi tai day", Toast.LENGTH_LONG).show();
            return;
        }
    }
}
