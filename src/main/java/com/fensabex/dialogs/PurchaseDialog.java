/*
 * Shows the in-app store listing for several products, with a countdown until features are
 * re-enabled. The constructor inflates the layout, schedules a once-a-second timer task, fills
 * each product's title, description and price from the activity when those details are loaded, and
 * disables the buy buttons of products NHelper reports as enabled. The timer task reads the
 * remaining time from NHelper on the timer's thread and posts the label update through the
 * handler. Buy clicks are routed by button id to the activity's purchase calls; dismiss() stops
 * the timer as well as hiding the dialog.
 */
package com.fensabex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.anacode.exception.ProductDetails;
import com.fensabex.jni.NHelper;

import java.util.Timer;
import java.util.TimerTask;

public class PurchaseDialog
{
	private AlertDialog.Builder builder;
    private View view;
    private AlertDialog dialog;
    private Timer timer;
    /**
     * Runs on the Timer's background thread, so it only computes values and posts UI work to
     * handler. The NHelper timestamp, taken as milliseconds, is split into whole minutes and
     * leftover milliseconds: 125500 gives 2 and 5500, shown as "2:05". Once both are zero or
     * below, the timer stops and the dialog hides, and the label is still written once more.
     */
    private TimerTask countdownTask = new TimerTask()
    {
    	@Override
		public void run()
    	{
    		long rawTimestamp = NHelper.getTimestamp();
    		final long minutes = rawTimestamp/60000;
    		final long seconds = (rawTimestamp%60000) ;
    		handler.post(new Runnable()
            {
                public void run()
                {
                	if(minutes<=0 && seconds<=0)
                	{
                		timer.cancel();
                		dialog.hide();
                	}
                	timeoutText.setText("Re-enabling in: "+String.format("%d:%02d",minutes, (seconds/1000)));
                }
            });    		    		
    	}
    };
    
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the dialog,
     * which must have one.
     */
    private Handler handler;
    private  TextView timeoutText;
    
    private  Button androidBuyButton;
    private  Button cssBuyButton;
    private  Button phpBuyButton;
    private  Button cppBuyButton;
    private  Button ftpBuyButton;
    private  Button bundleBuyButton;
    private  Button subscriptionBuyButton;
    
    private  TextView androidTitleText;
    private  TextView androidDetailText;
    private  TextView androidPriceText;
    
    private  TextView cssTitleText;
    private  TextView cssDetailText;
    private  TextView cssPriceText;
    
    private  TextView phpTitleText;
    private  TextView phpDetailText;
    private  TextView phpPriceText;
    
    private  TextView cppTitleText;
    private  TextView cppDetailText;
    private  TextView cppPriceText;
    
    private  TextView ftpTitleText;
    private  TextView ftpDetailText;
    private  TextView ftpPriceText;
    
    private  TextView bundleTitleText;
    private  TextView bundleDetailText;
    private  TextView bundlePriceText;
    
    private  TextView subscriptionTitleText;
    private  TextView subscriptionDetailText;
    private  TextView subscriptionPriceText;
    
	/** Builds the dialog and starts the re-enable countdown.
	 * @param context Parent activity from which to show the dialog.
	 * @param timeout Time in milliseconds until the features are re-enabled.
	 */
	public PurchaseDialog(Context context, long timeout)
	{
		builder = new AlertDialog.Builder(context);
		LayoutInflater li = (LayoutInflater) AnacodeActivity.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = li.inflate(R.layout.purchase_layout, null);
		builder.setView(view);		
		timeoutText = (TextView)view.findViewById(R.id.timeoutTv);
		
		androidTitleText = (TextView)view.findViewById(R.id.androidTitleTv);
		androidDetailText = (TextView)view.findViewById(R.id.androidDetailTv);
		
		cssTitleText = (TextView)view.findViewById(R.id.cssTitleTv);
		cssDetailText = (TextView)view.findViewById(R.id.cssDetailTv);
		
		cppTitleText = (TextView)view.findViewById(R.id.cppTitleTv);
		cppDetailText = (TextView)view.findViewById(R.id.cppDetailTv);
		
		phpTitleText = (TextView)view.findViewById(R.id.phpTitleTv);
		phpDetailText = (TextView)view.findViewById(R.id.phpDetailTv);
		
		ftpTitleText = (TextView)view.findViewById(R.id.ftpTitleTv);
		ftpDetailText = (TextView)view.findViewById(R.id.ftpDetailTv);
		
		bundleTitleText = (TextView)view.findViewById(R.id.bundleAllTitleTv);
		bundleDetailText = (TextView)view.findViewById(R.id.bundleAllDetailTv);
		
		subscriptionTitleText = (TextView)view.findViewById(R.id.subscriptionTitleTv);
		subscriptionDetailText = (TextView)view.findViewById(R.id.subscriptionDetailTv);
		
		androidPriceText = (TextView)view.findViewById(R.id.androidPriceTv);
		cssPriceText = (TextView)view.findViewById(R.id.cssPriceTv);
		cppPriceText = (TextView)view.findViewById(R.id.cppPriceTv);
		phpPriceText = (TextView)view.findViewById(R.id.phpPriceTv);
		ftpPriceText = (TextView)view.findViewById(R.id.ftpPriceTv);
		bundlePriceText = (TextView)view.findViewById(R.id.bundleAllPriceTv);
		subscriptionPriceText = (TextView)view.findViewById(R.id.subscriptionPriceTv);
		
		
		// Must exist before the timer is scheduled, because the first tick runs at once and posts
		// to it.
		handler = new Handler();
		
		// timeout is turned into minutes. Under one minute the label shows truncated seconds,
		// otherwise truncated minutes: 45000 gives "45 seconds" and 150000 gives 2.5, shown as "2
		// minutes". The first posted tick then overwrites this text.
		double time = (double)timeout / (1000 * 60);
		
		String timeText = time < 1 ? Long.toString((long)(time * 60)) : Long.toString((long)time);
		
		timeoutText.setText("Re-enabling in: " + timeText + (time < 1? " seconds" : " minutes"));
		timer = new Timer();
		// Delay 0 and period 1000 ms: the first tick runs right away, then once a second at a
		// fixed rate until timer.cancel().
		timer.scheduleAtFixedRate(countdownTask, 0, 1000);
		
		Log.v("Anacode", "Setting in-app product details.");
		
		// Each product block is filled only when the activity has its details; otherwise the
		// layout's own texts stay.
		if(AnacodeActivity.getInstance().androidProduct != null)
		{
			Log.v("Anacode", "Sku price android: " + AnacodeActivity.getInstance().androidProduct.getPrice());
			Log.v("Anacode", "Sku title android: " + AnacodeActivity.getInstance().androidProduct.getTitle());
			
			// The greedy regex removes everything from the first '(' to the last ')', e.g.
			// "Android (Editor)" becomes "Android " with its trailing space kept.
			androidTitleText.setText(AnacodeActivity.getInstance().androidProduct.getTitle().replaceAll("\\(.*\\)", ""));
			androidDetailText.setText(AnacodeActivity.getInstance().androidProduct.getDescription());
			androidPriceText.setText(AnacodeActivity.getInstance().androidProduct.getPrice());
		}
		
		
		if(AnacodeActivity.getInstance().phpProduct != null)
		{
			phpTitleText.setText(AnacodeActivity.getInstance().phpProduct.getTitle().replaceAll("\\(.*\\)", ""));
			phpDetailText.setText(AnacodeActivity.getInstance().phpProduct.getDescription());
			phpPriceText.setText(AnacodeActivity.getInstance().phpProduct.getPrice());
		}
		
		if(AnacodeActivity.getInstance().cssProduct != null)
		{
			cssTitleText.setText(AnacodeActivity.getInstance().cssProduct.getTitle().replaceAll("\\(.*\\)", ""));
			cssDetailText.setText(AnacodeActivity.getInstance().cssProduct.getDescription());
			cssPriceText.setText(AnacodeActivity.getInstance().cssProduct.getPrice());
		}
		
		if(AnacodeActivity.getInstance().cppProduct != null)
		{
			cppTitleText.setText(AnacodeActivity.getInstance().cppProduct.getTitle().replaceAll("\\(.*\\)", ""));
			cppDetailText.setText(AnacodeActivity.getInstance().cppProduct.getDescription());
			cppPriceText.setText(AnacodeActivity.getInstance().cppProduct.getPrice());
		}
		
		if(AnacodeActivity.getInstance().ftpProduct != null)
		{
			ftpTitleText.setText(AnacodeActivity.getInstance().ftpProduct.getTitle().replaceAll("\\(.*\\)", ""));
			ftpDetailText.setText(AnacodeActivity.getInstance().ftpProduct.getDescription());
			ftpPriceText.setText(AnacodeActivity.getInstance().ftpProduct.getPrice());
		}
		
		if(AnacodeActivity.getInstance().subscription != null)
		{
			subscriptionTitleText.setText(AnacodeActivity.getInstance().subscription.getTitle().replaceAll("\\(.*\\)", ""));
			subscriptionDetailText.setText(AnacodeActivity.getInstance().subscription.getDescription());
			subscriptionPriceText.setText(AnacodeActivity.getInstance().subscription.getPrice());
		}
		
		// Both bundle details must be loaded, since either may be shown; the condition uses |,
		// which does not short-circuit, so every NHelper query runs.
		if(AnacodeActivity.getInstance().allBundle != null && AnacodeActivity.getInstance().discountBundle != null)
		{
			// The discounted bundle is offered once any single product is owned or a discount applies
			ProductDetails pd = null;
			if(NHelper.isAndroidEnabled() | NHelper.isCppEnabled() | NHelper.isCssEnabled() | NHelper.isPhpEnabled() | AnacodeActivity.getInstance().discountEligible )
			{
				pd = AnacodeActivity.getInstance().discountBundle;
			}
			else
			{
				pd =AnacodeActivity.getInstance().allBundle;
			}
			bundleTitleText.setText(pd.getTitle().replaceAll("\\(.*\\)", ""));
			bundleDetailText.setText(pd.getDescription());
			
			bundlePriceText.setText(pd.getPrice());
		}
		
		androidBuyButton = (Button) view.findViewById(R.id.buyAndroidBtn);
		cssBuyButton = (Button) view.findViewById(R.id.buyCssBtn);
		phpBuyButton = (Button) view.findViewById(R.id.buyPhpBtn);
		cppBuyButton = (Button) view.findViewById(R.id.buyCppBtn);
		ftpBuyButton = (Button) view.findViewById(R.id.buyFtpBtn);
		bundleBuyButton = (Button) view.findViewById(R.id.buyBundleAllBtn);
		subscriptionBuyButton = (Button) view.findViewById(R.id.buySubscriptionBtn);
		
		androidBuyButton.setOnClickListener(buyClickListener);
		cssBuyButton.setOnClickListener(buyClickListener);
		phpBuyButton.setOnClickListener(buyClickListener);
		cppBuyButton.setOnClickListener(buyClickListener);
		ftpBuyButton.setOnClickListener(buyClickListener);
		bundleBuyButton.setOnClickListener(buyClickListener);
		subscriptionBuyButton.setOnClickListener(buyClickListener);
		
		// Counts owned products among the five single ones; the bundle and subscription buttons
		// are disabled only when all five are enabled, so owning four of them leaves both buttons
		// usable.
		int enabled = 0;
		if(NHelper.isAndroidEnabled()){androidBuyButton.setEnabled(false);enabled++;}
		if(NHelper.isCssEnabled()){cssBuyButton.setEnabled(false);enabled++;}
		if(NHelper.isPhpEnabled()){phpBuyButton.setEnabled(false);enabled++;}
		if(NHelper.isCppEnabled()){cppBuyButton.setEnabled(false);enabled++;}
		if(NHelper.isFtpEnabled()){ftpBuyButton.setEnabled(false);enabled++;}
		
		if(enabled==5)
		{
			bundleBuyButton.setEnabled(false);
			subscriptionBuyButton.setEnabled(false);
		}
		// Created after all views are set up; the countdown is already running before show() is
		// first called.
		dialog = builder.create();
		
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	/**
	 * Shows the dialog.
	 */
	public void show()
    {    	
    	dialog.show();  
    }
	
	/**
	 * Stops the countdown and hides the dialog.
	 */
	public void dismiss()
	{
		// A cancelled Timer cannot be rescheduled, so this dialog cannot resume its countdown
		// afterwards.
		timer.cancel();		
		dialog.hide();  		
	}
	
	/**
	 * First click shows the instructions once and records "InfoShown"; later clicks call setLogLevel
	 * with the installed-app count.
	 */
	View.OnClickListener tryClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v)
		{
			if(!AnacodeActivity.getInstance().getPrefs().getBoolean("InfoShown", false))
			{			
				DialogHelper.showAlert(AnacodeActivity.getInstance(), "Instructions", "To enable all the features follow these steps: "+
						          "\n- click again on the \"Try\" button"+
						          "\n- an ad will popup"+
						          "\n- click on the ad"+
						          "\n- install the advertised application"+
						          "\n- return back to Anacode"+
						          "\n\nAfterwards you will see a notification saying that all the paid features will be available for the next 5 days.");
				
				AnacodeActivity.getInstance().getPrefs().edit().putBoolean("InfoShown", true).commit();;
			}
			else
			{
				AnacodeActivity.getInstance().setLogLevel(AnacodeActivity.getInstance().countInstalledApps());
			}
		}
	};
	
	/**
	 * Routes by the clicked view's id. The single products and the subscription go to
	 * purchaseProduct with a fixed product id, and the bundle goes to buyAllBundle.
	 */
	View.OnClickListener buyClickListener = new View.OnClickListener()
	{		
		@Override
		public void onClick(View v) 
		{			
			switch(v.getId())
			{
				case R.id.buyAndroidBtn:
					AnacodeActivity.getInstance().purchaseProduct("fensabex.android");
					break;
				case R.id.buyPhpBtn:
					AnacodeActivity.getInstance().purchaseProduct("fensabex.php");
					break;
				case R.id.buyCssBtn:
					AnacodeActivity.getInstance().purchaseProduct("fensabex.css");
					break;
				case R.id.buyCppBtn:
					AnacodeActivity.getInstance().purchaseProduct("fensabex.cpp");
					break;
				case R.id.buyFtpBtn:
					AnacodeActivity.getInstance().purchaseProduct("fensabex.ftp");
					break;
				case R.id.buyBundleAllBtn:
					AnacodeActivity.getInstance().buyAllBundle();
					break;
				case R.id.buySubscriptionBtn:
					AnacodeActivity.getInstance().purchaseProduct("infinitenotions.subscription");
					break;
			}
		}
	};	
}
