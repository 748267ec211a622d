package com.fenrenia.android.poolwatch.graphs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrenia.android.poolwatch.AdActivity;
import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.pools.Pool;
import com.fenrenia.android.poolwatch.pools.PoolsManager;
import com.fenrenia.android.poolwatch.premium.GoPremiumActivity;
import com.fenrenia.android.poolwatch.premium.PremiumSettings;
import com.fenrenia.android.poolwatch.utils.FormatUtil;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphActivity extends AdActivity {

	public final static String EXTRA_POOLID = "extra.PoolId";
	
	private int poolId;				// pool id taken from the param
	private Pool userPool;			// the user pool structure
	private DbHistory database;		// database of all history values
	private LineGraphView graphView;// GraphView object
	private Map<String,GraphViewSeries> mapGraphKeys = new HashMap<String,GraphViewSeries>();	// map<key,graph> of all displayed fields
	private GraphDisplaySettings displaySet;	// memorized colors
	private TextView tvGraphInvis;			// TextView displayed for invisible graph
	private int[] colorList = {Color.BLUE,Color.RED,Color.GREEN,Color.CYAN,Color.MAGENTA};	// list of supported colors
	private TextView tvNonpremiumWarn;	// TextView with a warning for non-premium users
	/**
	 * 0 means unset. addKey widens these bounds across every series added.
	 */
	private long oldestTS = 0;		// oldest displayed timestamp
	private long newestTS = 0;		// newest displayed timestamp
	/**
	 * Keyed by color so getNextAvailableColor can test which entries of colorList are taken.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer,String> keyColors = new HashMap<Integer, String>();	// map<color,key> of active colors/keys
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// obtain pool id
		poolId = getIntent().getIntExtra(EXTRA_POOLID, -1);
		// -1 means the extra was absent. The screen is still created, as the framework requires,
		// before it closes.
		if (poolId < 0) { 
			super.onCreate(savedInstanceState);
			Toast.makeText(this, "Failed to display graphs for this pool :(", 
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// obtain user pool
		PoolsManager upm = new PoolsManager(this);
		userPool = upm.getUserPoolById(poolId);
		
		// set activity title
		setTitle(userPool.getName());
		
		// get the history
		database = DbHistory.getInstance(getApplicationContext());
		// get the displaySettings
		displaySet = new GraphDisplaySettings(this,poolId);
		// set content view
		setContentView(R.layout.activity_graph);
		
		// get the 'Nonpremium' warning view
		tvNonpremiumWarn = (TextView) findViewById(R.id.tvNonpremiumWarn);
		// Hidden until addKey finds more than 10 points for a non-premium user. Tapping it opens
		// GoPremiumActivity.
		tvNonpremiumWarn.setVisibility(View.GONE);
		tvNonpremiumWarn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch GoPremiumActivity
				Intent intent = new Intent(GraphActivity.this, GoPremiumActivity.class);
				GraphActivity.this.startActivity(intent);
			}
		});
		
		// Uses the user's 12/24-hour setting for the time line of x labels.
		final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		graphView = new LineGraphView(this, "");
		graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
			
			@Override
			public String formatLabel(double value, boolean isValueX) {
				String res = "";
				
				if (isValueX) {
					// x axis - datetime
					Date date = new Date((long)value);
					// Two-line x label: month/day, then the time.
					res = android.text.format.DateFormat.format("M/d", date) + "\n" + timeFormat.format(date);
				} else {
					// y vertical axis - Gh, Mh, etc
					res = FormatUtil.getShortenedDouble(value);
				}
				
				return res;
			}
		});
		
		graphView.setScrollable(true);
		graphView.setScalable(true);
		
		// create and add the graph view
		graphView.setBackgroundColor(getResources().getColor(R.color.ltgray));
		// Hidden until a series is added; tvGraphInvis is shown in its place.
		graphView.setVisibility(View.INVISIBLE);
		graphView.getGraphViewStyle().setGridColor(getResources().getColor(R.color.dkgray));
		graphView.getGraphViewStyle().setNumVerticalLabels(8);
		graphView.getGraphViewStyle().setNumHorizontalLabels(5);
		graphView.getGraphViewStyle().setTextSize(33);
		
		// display invisible graph text
		tvGraphInvis = new TextView(this);
		tvGraphInvis.setTextSize(20);
		tvGraphInvis.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD_ITALIC));
		tvGraphInvis.setGravity(Gravity.CENTER);
		tvGraphInvis.setText("Select some fields to show graph");
		
		ViewGroup layout = (ViewGroup) findViewById(R.id.layoutGraph);
		layout.addView(graphView);
		layout.addView(tvGraphInvis);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checkboxes are rebuilt on every resume from the keys currently in the database.
		controlGraphVisibility(false);
		addKeyCheckboxes();
	}
	
	/**
	 * Adds the key's history as a series. At least two points are needed. Otherwise it returns
	 * false and changes nothing, so the caller can uncheck the box.
	 */
	private boolean addKey(final String key, int color) {
		boolean added = false;
		GraphView.GraphViewData[] data =  database.getGraphHistoryData(poolId, key);
		// toast with message if data does not exist
		if (data.length == 0) {
			Toast.makeText(this, "There is currently no data for this field.",
					Toast.LENGTH_SHORT).show();
		} else if (data.length == 1) {
			Toast.makeText(this, 
					"There is not enought data to be displayed in graph. Please, come back in 1 hour.",
					Toast.LENGTH_SHORT).show();
		} else {
			// remember timestamps of the first and last key
			if (oldestTS == 0 || oldestTS > data[0].getX())
				oldestTS = (long)data[0].getX();
			// Bounds span all series added so far; controlGraphVisibility uses them for the
			// initial viewport.
			if (newestTS == 0 || newestTS < data[data.length-1].getX())
				newestTS = (long)data[data.length-1].getX();
			// create a graph series
			GraphViewSeries.GraphViewSeriesStyle style = 
					new GraphViewSeries.GraphViewSeriesStyle(color,6);
			GraphViewSeries gws = 
					new GraphViewSeries(userPool.getMappedKey(key), style, data);
			// add this series to the graph
			graphView.addSeries(gws);
			// A resume adds the saved keys again, so the key's earlier series is replaced.
			GraphViewSeries old = mapGraphKeys.put(key, gws);
			if (old != null) graphView.removeSeries(old);
			// display the graph correctly
			controlGraphVisibility(true);
			// control warnings
			if (!PremiumSettings.isPremium(this) && data.length > 10)
				tvNonpremiumWarn.setVisibility(View.VISIBLE);
			// remember the color
			keyColors.put(color,key);
			// The persisted color makes the key come back checked on the next visit.
			displaySet.addKeySetting(key,color);
			added = true;
		}
		return added;
	}
	
	private void removeKey(String key) {
		GraphViewSeries gws = mapGraphKeys.get(key);
		if (gws != null) {
			graphView.removeSeries(gws);
			mapGraphKeys.remove(key);
			displaySet.removeKeySetting(key);
			// manage warnings and TextViews
			if (mapGraphKeys.keySet().isEmpty()) {
				// With no series left, the placeholder text replaces the graph.
				controlGraphVisibility(false);
				// force the graph to redraw
				graphView.forceLayout();
			}
		}
	}
	
	private void controlGraphVisibility(boolean visible) {
		if (visible) {
			// first time fully visible
			if (graphView.getVisibility() != View.VISIBLE) {
				// show newest data - last day
				long moreThanXPeriodBack = System.currentTimeMillis() - (24L*60L*60L*1000L);
				// Applies only when the data starts before and ends within the last 24 h. The
				// viewport then starts 86,400,000 ms before now and ends at newestTS.
				if (oldestTS < moreThanXPeriodBack && oldestTS != 0 && 
						newestTS != 0 && newestTS > moreThanXPeriodBack)
					graphView.setViewPort(moreThanXPeriodBack, newestTS - moreThanXPeriodBack);
			}
			
			graphView.setVisibility(View.VISIBLE);
			// Premium users get the warning hidden here. For others it stays as addKey left it.
			if (PremiumSettings.isPremium(this)) {
				tvNonpremiumWarn.setVisibility(View.GONE);
			}
			tvGraphInvis.setVisibility(View.INVISIBLE);
		} else {
			graphView.setVisibility(View.INVISIBLE);
			tvGraphInvis.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void addKeyCheckboxes() {
		List<String> availKeys = database.getAvailableKeys(poolId);
		final ViewGroup layout = (ViewGroup) findViewById(R.id.layoutFields);
		layout.removeAllViews();
		for (final String fKey : availKeys) {
			CheckBox cb = new CheckBox(this);
			cb.setText(userPool.getMappedKey(fKey));
			cb.setChecked(false);
			// add the graph if the key is in setSettings; the box is colored and checked only if
			// the graph was added
			int color = displaySet.getColor(fKey);
			// 0 means no saved color. Black would be 0xFF000000, so no real color collides with
			// it.
			if (color != 0 && addKey(fKey,color)) {
				cb.setBackgroundColor(color);
				cb.setChecked(true);
			}
			
			// set a OnClickListener
			cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox cb = ((CheckBox)v);
					boolean isChecked = cb.isChecked();
					if (!isChecked) {
						// clears the color highlight
						cb.setBackgroundColor(Color.TRANSPARENT);
						removeKey(fKey);
						// remove the color from keyColors
						int delColor = 0;
						Set<Integer> keys = keyColors.keySet();
						for (int color : keys) {
							if (keyColors.get(color) == fKey) {
								delColor = color;
								break;
							}
						}
						if (delColor != 0)
							keyColors.remove(delColor);
					} else {
						// 0 means all five colors in colorList are in use.
						int color = getNextAvailableColor();
						if (color != 0) {
							if (!addKey(fKey, color)) {
								// addKey refused because there were fewer than two points, so the
								// box is unchecked again.
								cb.setChecked(false);
							} else {
								cb.setBackgroundColor(color);
							}
						} else {
							cb.setChecked(false);
							Toast.makeText(GraphActivity.this, "Cannot display more fields in graph", 
									Toast.LENGTH_SHORT).show();
						}
					}
					// redraw the layout after adding/removing series
					layout.forceLayout();
				}
			});
			
			layout.addView(cb);
		}
	}
	
	/**
	 * @return Returns the most preferred color that is currently available or
	 * 0 if no color is available.
	 */
	private int getNextAvailableColor() {
		int res;
		// The labeled block lets a found color skip the res = 0 fallback.
		searchLoop:
		{
			// Colors are tried in colorList order, so earlier ones are preferred.
			for (int color : colorList) {
				if (!keyColors.containsKey(color)) {
					res = color;
					break searchLoop;
				}
			}
			res = 0;
		}
		return res;
	}

}
