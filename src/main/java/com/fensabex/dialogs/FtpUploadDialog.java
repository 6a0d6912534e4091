/*
 * Lists the FTP servers from the app settings and uploads one local file to the server the user
 * picks. A click closes the list and starts a new thread, which shows a progress dialog and runs
 * the blocking upload. The copy listener turns the reported byte counts into a percentage and
 * reports success once every byte of the file has been sent. Dialog updates from the upload thread
 * are posted through a Handler created in the constructor, so they run on the thread that built
 * this object.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.editor.FtpUploader;
import com.fensabex.settings.AppSettings;

import java.io.File;
import java.util.List;

public class FtpUploadDialog {

	private AlertDialog dialog;
	private AlertDialog.Builder builder;
	
	private Context context;
	private ListView listView;
	private AppSettings.FtpServer selectedFtp;
	
	private ProgressDialog progressDialog;
	private Handler handler;
	private String filePath;
	private long fileSize;
	
	
	public FtpUploadDialog(Context context, String filePath){
		builder = new AlertDialog.Builder(context);
		listView = (ListView)AnacodeActivity.getInstance().getLayoutInflater().inflate(R.layout.dialog_pick_ftp, null);
		
		listView.setAdapter(new FtpAdapter(AnacodeActivity.getInstance(),R.layout.ftp_row,AnacodeActivity.getInstance().getSettings().getFtpServers()));
		listView.setOnItemClickListener(itemClickListener);
		
		this.filePath = filePath;
		// Read once here and used both for the percentage and to detect the end of the transfer.
		fileSize = new File(filePath).length();
		
		builder.setView(listView);
		dialog = builder.create();
		
		dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		progressDialog  = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("Uploading...");
		
		this.context = context;
		
		// new Handler() binds to the Looper of the thread running the constructor, which is where
		// the posted progress and alert updates run.
		handler = new Handler();
	}
	

	public void show(){
		dialog.show();
	}
	
	private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};
	
	// Uploads the file to the picked FTP server on a background thread
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Re-reads the server list and indexes it by the clicked row, which relies on the list
			// keeping the order the adapter was filled with.
			selectedFtp = AnacodeActivity.getInstance().getSettings().getFtpServers().get(position);
			
			new Thread(new Runnable() {
				public void run() {
					try{
								
						dialog.dismiss();
						
						handler.post(new Runnable() {
							public void run() {
								progressDialog.show();
							}
						});
						
						// Blocks until the transfer ends; progressListener receives the byte
						// counts as data is copied.
						FtpUploader.uploadFile(selectedFtp.getHost(), selectedFtp.getUser(), selectedFtp.getPassword(), 
								selectedFtp.getDirectory()
								, filePath, selectedFtp.isBinary(), progressListener);

						// An empty file sends no bytes, so the listener never reports the end.
						if(fileSize == 0){
						handler.post(new Runnable() {
							public void run() {
								progressDialog.hide();
								DialogHelper.showAlert(context, "Info", "Transfer success!");
							}});}

					}catch(final Exception e){
						// Any failure, including one in connecting or logging in, hides the
						// progress dialog and shows the exception's message.
						handler.post(new Runnable() {
							public void run() {
								progressDialog.hide();
								DialogHelper.showAlert(context, "Exception", e.getMessage());
							}});
					}
				}}).start();
		}
	};
	
	org.apache.commons.net.io.CopyStreamAdapter progressListener = new org.apache.commons.net.io.CopyStreamAdapter() {
		
		@Override
		public void bytesTransferred(long totalBytes, int byteCount, long streamSize) {
			
			// Multiplying before dividing keeps the integer division exact enough, for example
			// 512*100/2048 = 25. The result is truncated before it is stored as a float. fileSize
			// is not 0 here: an empty file sends no bytes and gets no call.
			final float percent = (totalBytes*100)/fileSize;
			
			// Cast to 0 to 100 for the horizontal bar, which has a max of 100.
			progressDialog.setProgress((int) percent);
			
			// Success is detected only when the running total equals the size read at
			// construction; for a 2048-byte file, only the call with totalBytes 2048 posts the
			// alert.
			if(totalBytes == fileSize){
			handler.post(new Runnable() {		
				@Override
				public void run() {
					progressDialog.hide();
					DialogHelper.showAlert(context, "Info", "Transfer success!");
				}
			});}
		}
	};
	
	/**
	 * Each row shows only the server's name; the other server fields are read when a row is
	 * clicked.
	 */
	private class FtpAdapter extends ArrayAdapter<AppSettings.FtpServer>{
		
		public FtpAdapter(Context context, int textViewResourceId,
				List<AppSettings.FtpServer> objects) {
			super(context, textViewResourceId, objects);
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			
			// A recycled row is reused as it is, and only the name text is replaced.
			if(row == null){
				LayoutInflater inflater = AnacodeActivity.getInstance().getLayoutInflater();
				row = inflater.inflate(R.layout.ftp_row, null);
			}
			
			String name = this.getItem(position).getName();
			
			TextView nameTv = (TextView)row.findViewById(R.id.ftpNameTv);
			
			nameTv.setText(name);
			
			return row;
		}
	}
}
