package com.fensabex.anacode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TodoPanel {
	private ListView listView;
	private TodoAdapter adapter;
	/**
	 * The adapter is built on this same list, and updateTodos clears and refills this instance so
	 * the adapter shows the new items after notifyDataSetChanged.
	 */
	private ArrayList <TodoItem> todoItems;
	private Pattern todoPattern;
	/**
	 * Created once against an empty string; updateTodos resets it onto each new text instead of
	 * building a new Matcher.
	 */
	private Matcher matcher;
	private View drawerLayout;
	private TextView topPanelText;
	private Context context;
	private DrawerListener drawerListener;
	
	public TodoPanel(Context context) {
		// matches single-line "// TODO ..." comments, capturing the text from TODO on
		todoPattern = Pattern.compile("//[ \\t]*(TODO.*)\\n?");
		todoItems = new ArrayList<TodoItem>();
		matcher = todoPattern.matcher("");
		adapter = new TodoAdapter(AnacodeActivity.getInstance(),
				R.layout.tasks_list_row,
				todoItems);

		drawerLayout = AnacodeActivity.getInstance().findViewById(R.id.bottomDrawerLayout);
		listView = (ListView)AnacodeActivity.getInstance().findViewById(R.id.tasksListView);
		topPanelText = (TextView)AnacodeActivity.getInstance().findViewById(R.id.bottomDrawerTopPanelTv);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		topPanelText.setOnClickListener(hideClickListener);
		this.context = context;
	}
	
	public void resizeDrawer(){
		// Height is the screen height divided by 2.5, for example 1920 pixels gives 768.
		drawerLayout.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().heightPixels / 2.5f);
	}
	
	public void show(String source){
		updateTodos(source);
	
		Animation showAnim = AnimationUtils.loadAnimation(context, R.anim.keyboard_show_anim);
		showAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			
				// The drawer is resized only after the show animation ends.
				drawerLayout.setVisibility(View.VISIBLE);
				resizeDrawer();
				// onShown fires only after the show animation has finished and the drawer is
				// sized.
				if(drawerListener != null) drawerListener.onShown();
			}
		});
		
		drawerLayout.startAnimation(showAnim);
		// A gone view is not drawn, so the drawer is made visible for its animation to run.
		drawerLayout.setVisibility(View.VISIBLE);
		
	}
	
	public boolean isVisible(){
		return drawerLayout.getVisibility() == View.VISIBLE;
	}
	
	public void hide(){
		// Hiding a drawer that is not visible does nothing, so neither the animation nor onHidden
		// runs.
		if(drawerLayout.getVisibility() == View.VISIBLE){
			
		Animation hideAnim = AnimationUtils.loadAnimation(context, R.anim.keyboard_hide_anim);
			hideAnim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					drawerLayout.setVisibility(View.GONE);
				}
			});
			// onHidden fires as the hide animation starts, not when it ends, unlike onShown.
			if(drawerListener != null) drawerListener.onHidden();
			drawerLayout.startAnimation(hideAnim);
		}
	}
	
	public int getDrawerHeight(){
		// Reflects resizeDrawer only after it has run; before the first show it is whatever the
		// layout set.
		return drawerLayout.getLayoutParams().height;
	}
	
	public void setDrawerListener(DrawerListener drawerListener){
		this.drawerListener = drawerListener;
	}
	
	private class TodoAdapter extends ArrayAdapter<TodoItem> {
		
		public TodoAdapter(Context context, int textViewResourceId,
						   List<TodoItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is given and inflates tasks_list_row otherwise.
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = AnacodeActivity.getInstance().getLayoutInflater();
				v = vi.inflate(R.layout.tasks_list_row, null);
			}

			TodoItem todoItem = getItem(position);

			TextView lineNumberTv = (TextView) v.findViewById(R.id.taskLineNumberTv);
			TextView descriptionTv = (TextView) v.findViewById(R.id.taskDescriptionTv);

			lineNumberTv.setText(Integer.toString(todoItem.getLineNumber()));
			descriptionTv.setText(todoItem.getDescription());

			return v;
		}

	}

	private class TodoItem{
		private int lineNumber;
		private String description;
		public TodoItem(int lineNumber, String description){
			this.lineNumber = lineNumber;
			this.description = description;
		}

		public int getLineNumber(){
			return lineNumber;
		}

		public String getDescription() {
			return description;
		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TodoItem selectedTodo = todoItems.get(position);
			AnacodeActivity.getInstance().goToLine(selectedTodo.lineNumber - 1);
		}
	};

	View.OnClickListener hideClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			hide();
		}
	};

	public void updateTodos(String fileContent){

		matcher.reset(fileContent);

		// Clearing first makes repeated calls replace the list rather than append to it; text with
		// no matches leaves it empty.
		todoItems.clear();

		while(matcher.find()){
			todoItems.add(new TodoItem(AnacodeActivity.getInstance().getLineForOffset(matcher.start()) + 1, matcher.group(1)));
		}

		adapter.notifyDataSetChanged();

	}
	
	/**
	 * Show and hide callbacks set through setDrawerListener; when none is set they are skipped.
	 */
	public interface DrawerListener{
		public void onShown();
		public void onHidden();
	}
}
