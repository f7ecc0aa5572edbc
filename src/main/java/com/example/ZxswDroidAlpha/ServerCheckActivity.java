/*
 * Lists the servers from HttpHelper.servers plus three fixed test sites and checks them one at a
 * time with PingTask, showing each row's state and latency. checkNext chains the checks: each
 * task's completion updates its entry, refreshes the adapter, and starts the next one, so only one
 * ping runs at a time. The servers list and checkIndex are shared between the chain and the
 * adapter, which reads each entry's status and latency.
 */
package com.example.ZxswDroidAlpha;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Controls.ServerStateView;

import java.util.ArrayList;

public class ServerCheckActivity extends Activity {

	/**
	 * status uses 0 for untested (the default), 1 for testing, 2 for reachable and -1 for failed,
	 * matching the cases in renderState.
	 */
	private class ServerEntry {
		public String name;
		public String url;
		public String remark;
		public int status;
		public long latency;
		
		public ServerEntry(String name, String url) {
			this.name = name;
			this.url = url;
		}
		
		public ServerEntry(String name, String url, String remark) {
			this.name = name;
			this.url = url;
			this.remark = remark;
		}
	}
	
	ListView serverList;
	ArrayList<ServerEntry> servers;
	int checkIndex;
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_check);
		
		bindViews();
		loadServers();
		
		// The first check starts on the main thread 200 ms after onCreate has scheduled it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				startChecks();
			}
			
		}, 200);
	}
	
	private void bindViews() {
		serverList = (ListView)findViewById(R.id.lv_servers);
		serverList.setAdapter(adapter);
	}
	
	private void startChecks() {
		progressDialog = new ProgressDialog(this);
		// Starts at -1 so that the pre-increment in checkNext yields index 0 for the first server.
		checkIndex = -1;
		checkNext();
	}
	
	private void checkNext() {
		// Example: with two HttpHelper servers the list has five entries; indices 0 to 4 are
		// checked, and at 5 the chain stops.
		if (++checkIndex < servers.size()) {
			final ServerEntry entry = servers.get(checkIndex);
			PingTask pingTask = new PingTask(entry.url, entry.remark) {
				@Override
				protected void onPreExecute() {
					entry.status = 1;
					adapter.notifyDataSetChanged();
					super.onPreExecute();
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					this.onResult(result);
				}
				
				protected void onResult(Boolean result) {
					// Latency is recorded from getLatency on success and on failure, but
					// renderState shows it only for state 2.
					entry.status = result ? 2 : -1;
					entry.latency = this.getLatency();
					adapter.notifyDataSetChanged();
					// Called from onPostExecute on the UI thread, so the next ping starts only
					// after this one has finished.
					checkNext();
					super.onPostExecute(result);
				}
			};
			pingTask.execute();
		}
	}
	
	private void loadServers() {
		servers = new ArrayList<ServerEntry>();
		for (HttpHelper.Server server : HttpHelper.servers) {
			servers.add(new ServerEntry(server.name, server.url));
		}
		
		servers.add(new ServerEntry("测试站点1", "http://node1.testsite.example/", ""));
		servers.add(new ServerEntry("测试站点2", "http://www.testsite.example/", ""));
		servers.add(new ServerEntry("测试站点3", "http://node2.testsite.example/", ""));
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Initialised at declaration, so bindViews can attach it before loadServers runs; getCount
	 * returns 0 while servers is still null.
	 */
	private BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return servers == null ? 0 : servers.size();
		}

		@Override
		public Object getItem(int i) {
			return getCount() <= 0 ? null : servers.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ServerStateView ssv;
			// A recycled row is reused only if it is a ServerStateView; any other view is replaced
			// with a new one.
			if (convertView instanceof ServerStateView) {
				ssv = (ServerStateView)convertView;
			} else {
				ssv = new ServerStateView(parent.getContext());
			}
			
			ServerEntry entry = (ServerEntry)getItem(position);
			if (entry != null) {
				ssv.serverNameText.setText(entry.name);
				renderState(ssv.stateText, entry.status, entry.latency);
			}
			
			return ssv;
		}
		
		private void renderState(TextView stateText, int state, long latency) {
			switch (state) {
			case 0:
				stateText.setTextColor(Color.BLACK);
				stateText.setText("");
				break;
			case 1:
				stateText.setTextColor(Color.BLACK);
				stateText.setText("测试中");
				break;
			case 2:
				stateText.setTextColor(Color.BLUE);
				// Example: a latency of 120 is shown in blue as "120 ms".
				stateText.setText(latency + " ms");
				break;
			case -1:
				stateText.setTextColor(Color.RED);
				stateText.setText("未连通");
				break;
			}
		}
		
	};

}
