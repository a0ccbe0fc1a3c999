/*
 * Shows the jobs open for bidding to the current driver and lets the driver bid on one.
 * loadBidJobs and bidJob each run an OkHttp request on a new thread and report back through
 * _handler. The handler updates the list or shows a toast, then closes the shared progress dialog.
 * _jobs and _selected link the list rows to the Bid button, and BidAdapter renders each BidJob as
 * a row. Both requests are skipped when the controller's service URL is empty.
 */
package com.brivivo.android.EasyData;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class BidActivity extends ListActivity {
	private ArrayList<BidJob> _jobs = null;
	private BidAdapter _adapter = null;
	private ProgressDialog _dialog = null;
	private int _selected = -1;
	/**
	 * Created while the activity is being built, so messages are handled on that thread, not on
	 * the worker thread. Codes: 0 toasts msg.obj, 1 installs a new job list, 2 confirms a bid.
	 * Every code falls through to closing _dialog.
	 */
	private Handler _handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(),
						msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case 1: {
				// The old selection is an index into the previous list, so it is cleared before
				// the list is replaced; otherwise Bid could pick a different job or an index past
				// the end.
				_selected = -1;
				_jobs = (ArrayList<BidJob>) msg.obj;
				_adapter = new BidAdapter(BidActivity.this, _jobs);
				setListAdapter(_adapter);
				break;
			}
			case 2:
				Toast.makeText(
						getApplicationContext(),
						"Bid successfully.",
						Toast.LENGTH_LONG).show();
				break;
			}

			// Close loading dialog
			if (_dialog != null) {
				_dialog.dismiss();
				_dialog = null;
			}
		}
	};

	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bid);

		initLayout();
	}

	private void initLayout() {
		// Runs before any button handler or loadBidJobs reads FEDController state.
		FEDController.getInstance().Init(this);
		
		// Set close button event
		Button btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoMainScreen();
			}
		});

		// Set bid button event
		Button btnBid = (Button)findViewById(R.id.btnBid);
		btnBid.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// _selected stays -1 until a row is tapped, and again after each list reload.
				if (_selected >= 0) {
					BidJob job = _jobs.get(_selected);
					promptBidJob(FEDController.getInstance()._gDriverID, job.getId(), job.isReservation());
				}
				else
					Toast.makeText(getApplicationContext(), "No job selected", Toast.LENGTH_LONG).show();
			}
		});
		
		// Set refresh button event
		Button btnRefresh = (Button)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadBidJobs();
			}
		});
		
		// Set jobs button event
		Button btnJobs = (Button)findViewById(R.id.btnJobs);
		btnJobs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoJobsScreen();
			}
		});
		
		// Retrieve jobs
		loadBidJobs();
	}

	private void loadBidJobs() {
		// Dismisses any earlier dialog so that only one progress dialog is ever referenced by
		// _dialog.
		if (_dialog != null) {
			_dialog.dismiss();
			_dialog = null;
		}

		// Check Easy Data URL setting
		if (FEDController.getInstance()._gServiceUrl.length() <= 0)
			return;

		// Indeterminate and not cancelable; it stays up until _handler receives a result message.
		_dialog = ProgressDialog.show(BidActivity.this, "", "Loading ...", true, false);

		_dialog.setCanceledOnTouchOutside(false);
		// Sending on a new thread
		new Thread() {
			public void run() {
				OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();
				try {
					Request request = new Request.Builder()
						.url(FEDController.getInstance()._gServiceUrl + "/bidjobs?driver_id=" + FEDController.getInstance()._gDriverID)
						.build();
					Response httpResp = httpClient.newCall(request).execute();
					switch (httpResp.code()) {
					case 200:
						// Any missing required key makes getJSONObject/getString throw, so the
						// catch below reports "Could not load jobs." and no partial list is shown.
						JSONArray data = new JSONArray(httpResp.body().string());
						ArrayList<BidJob> jobs = new ArrayList<BidJob>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);

							BidJob job = new BidJob();
							job.setId(item.getLong("order_id"));
							job.setName(item.getString("passenger_name"));
							// Uses "pickup_address" when present, otherwise the required "address"
							// key.
							if (item.has("pickup_address")) {
								job.setPickupAddress(item.getString("pickup_address"));
							}
							else {
								job.setPickupAddress(item.getString("address"));
							}
							job.setDropoffAddress(item.getString("dropoff_address"));
							// A positive reservation_id turns the row into a reservation and
							// replaces its id. For example, order_id 42 with reservation_id 7
							// becomes id 7 and is shown as "Reservation #7", while reservation_id
							// 0 leaves order 42 unchanged.
							if (item.has("reservation_id")) {
								long reservationId = item.getLong("reservation_id");
								if (reservationId > 0) {
									job.setReservation(true);
									job.setId(reservationId);
									job.setReserveTime(item.getString("reserve_time"));
								}
							}

							jobs.add(job);
						}

						// Passes the whole list to the UI thread at once; _jobs is only replaced
						// there.
						_handler.sendMessage(_handler.obtainMessage(1, jobs));
						break;
					case 422: {
						// The 422 body is expected to be a JSON object with a "message" field,
						// which is shown as the toast text.
						JSONObject error = new JSONObject(httpResp.body().string());
						_handler.sendMessage(_handler.obtainMessage(0, error.get("message")));
					}
					break;
					default:
						_handler.sendMessage(_handler.obtainMessage(0, "Could not load jobs."));
					}
					httpResp.close();
				} catch (Exception e) {
					_handler.sendMessage(_handler.obtainMessage(0, "Could not load jobs."));
				}
			}
		}.start();
	}

	/**
	 * Asks the user to confirm before calling bidJob, and only bids when the Yes button is
	 * pressed.
	 */
	private void promptBidJob(final long driverID, final long jobID, final boolean isReservation) {
		if (_dialog != null) {
			_dialog.dismiss();
			_dialog = null;
		}

		// Check Easy Data URL setting
		if (FEDController.getInstance()._gServiceUrl.length() <= 0)
			return;

		new AlertDialog.Builder(this)
		.setTitle("Confirm!")
		.setMessage(R.string.bid_prompt)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	bidJob(driverID, jobID, isReservation);
		    }})
		 .setNegativeButton(android.R.string.no, null).show();
	}

	/**
	 * Posts the bid as JSON and reports 200 as success (code 2). A 422 response shows the server's
	 * message, and any exception shows "Failed to bid this job."
	 */
	private void bidJob(final long driverID, final long jobID, final boolean isReservation) {
		if (_dialog != null) {
			_dialog.dismiss();
			_dialog = null;
		}

		// Check Easy Data URL setting
		if (FEDController.getInstance()._gServiceUrl.length() <= 0)
			return;

		_dialog = ProgressDialog.show(BidActivity.this, "", "Bidding ...", true, false);
		
		_dialog.setCanceledOnTouchOutside(false);
		// Sending on a new thread
		new Thread() {
			public void run() {
				OkHttpClient httpClient = new OkHttpClient.Builder()
		                .connectTimeout(20, TimeUnit.SECONDS)
		                .readTimeout(10, TimeUnit.SECONDS)
		                .writeTimeout(10, TimeUnit.SECONDS)
		                .build();
				try {
					JSONObject data = new JSONObject();
					data.put("driver_id", driverID);
					// The id carried by a BidJob is a reservation id or an order id, depending on
					// the flag, so it goes in the matching field and the other field is set to 0.
					// For example, reservation 7 sends order_id 0 and reservation_id 7.
					if (isReservation) {
						data.put("order_id", 0);
						data.put("reservation_id", jobID);
					}
					else {
						data.put("order_id", jobID);
						data.put("reservation_id", 0);
					}
					Request request = new Request.Builder()
						.url(FEDController.getInstance()._gServiceUrl + "/bid")
				        .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), data.toString()))
						.build();
					Response httpResp = httpClient.newCall(request).execute();
					switch (httpResp.code()) {
					case 200:
						_handler.sendMessage(_handler.obtainMessage(2));
						break;
					case 422: {
						data = new JSONObject(httpResp.body().string());
						_handler.sendMessage(_handler.obtainMessage(0, data.get("message")));
						break;
					}
					default:
						_handler.sendMessage(_handler.obtainMessage(0, "Could not load jobs."));
					}
					httpResp.close();
				} catch (Exception e) {
					_handler.sendMessage(_handler.obtainMessage(0, "Failed to bid this job."));
				}
			}
		}.start();
	}

	public void gotoMainScreen() {
		Intent mainScreenIntent = new Intent(this, EasyDataActivity.class);
		// Finishes this screen before starting the main screen, so it is not left on the back
		// stack.
		finishFromChild(BidActivity.this);
		startActivity(mainScreenIntent);
	}

	public void gotoJobsScreen() {
		Intent jobsScreenIntent = new Intent(this, ListJobsActivity.class);
		finishFromChild(BidActivity.this);
		startActivity(jobsScreenIntent);
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only stores the tapped position; the Bid button reads it later to find the job in _jobs.
		_selected = position;
		v.setSelected(true);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back and Home both go to the main screen instead of the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			gotoMainScreen();
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Holds one row parsed from the bidjobs response. _id holds the reservation id when
	 * _isReservation is set, and the order id otherwise.
	 */
	private class BidJob {
		private long _id;
		private String _name;
		private String _pickupAddress;
		private String _dropoffAddress;
		private boolean _isReservation;
		private String _reserveTime;

		/**
		 * Strings start empty rather than null, so the row text never shows "null" for a field
		 * that was never set.
		 */
		public BidJob() {
			_id = 0;
			_name = "";
			_pickupAddress = "";
			_dropoffAddress = "";
			_isReservation = false;
			_reserveTime = "";
		}

		public long getId() {
			return _id;
		}
		public void setId(long id) {
			this._id = id;
		}

		public String getName() {
			return _name;
		}
		public void setName(String name) {
			this._name = name;
		}
		
		public String getPickupAddress() {
			return _pickupAddress;
		}
		public void setPickupAddress(String address) {
			this._pickupAddress = address;
		}
		
		public String getDropoffAddress() {
			return _dropoffAddress;
		}
		public void setDropoffAddress(String address) {
			this._dropoffAddress = address;
		}

		public boolean isReservation() {
			return _isReservation;
		}
		public void setReservation(boolean yes) {
			this._isReservation = yes;
		}

		public String getReserveTime() {
			return _reserveTime;
		}
		public void setReserveTime(String time) {
			this._reserveTime = time;
		}
	}

    /**
     * Binds the _jobs list to rows of R.layout.bid_item and keeps the list it was given, not a
     * copy of it.
     */
    private class BidAdapter extends BaseAdapter {
        private ArrayList<BidJob> _items;
        private Activity _activity;
        public BidAdapter(Activity a, ArrayList<BidJob> items) {
            _items = items;
            _activity = a;
        }

        public int getCount() {
            return _items.size();
        }

        public Object getItem(int pos) {
            return _items.get(pos);
        }

        /**
         * Returns the order or reservation id, so two rows of different kinds can have the same
         * id.
         */
        public long getItemId(int pos) {
        	BidJob job = _items.get(pos);
            return job.getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	View view = convertView;
            // Reuses a recycled row when the list offers one, and only inflates a new view
            // otherwise.
            if (view == null) {
            	LayoutInflater inflater = (LayoutInflater)_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.bid_item, null);
            }

            BidJob job = _items.get(position);
            if (job != null) {
                TextView idName = (TextView)view.findViewById(R.id.lblIDName);
                TextView address = (TextView)view.findViewById(R.id.lblAddress);
                if (idName != null) {
                	// Reservations also show the reserve time, for example "Reservation #7 - Ann
                	// at 10:30". Orders show "Order #42 - Ann".
                	if (job.isReservation()) {
                		idName.setText("Reservation #" + job.getId() + " - " + job.getName() + " at " + job.getReserveTime());
                	}
                	else {
                		idName.setText("Order #" + job.getId() + " - " + job.getName());
                	}
                }
                if (address != null) {
                	String addressInfo = "PU: " + job.getPickupAddress();
                	// The drop-off line is added only when the address is non-empty. For example,
                	// pickup "A" with an empty drop-off gives just "PU: A".
                	if (job.getDropoffAddress() != null && job.getDropoffAddress().length() > 0) {
                		addressInfo += "\nDO: " + job.getDropoffAddress();
                	}

                	address.setText(addressInfo);
                }
            }

            return view;
        }
    }
}
