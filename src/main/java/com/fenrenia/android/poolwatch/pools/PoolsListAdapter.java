/*
 * Binds the pool list to rows that each show the pool's name. Tapping the name opens PoolActivity
 * and tapping the graph icon opens GraphActivity, and both receive the pool's id. The list is kept
 * by reference, so it is the same list the caller's PoolsManager changes.
 */
package com.fenrenia.android.poolwatch.pools;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.graphs.GraphActivity;

import java.util.List;

/**
 * Adapter for user pools list.
 */
public class PoolsListAdapter extends BaseAdapter {
    /**
     * The list is stored, not copied, so getCount follows its current size.
     */
    private List<Pool> m_userPools;
    private Context m_context;

    public PoolsListAdapter(Context context, List<Pool> objects) {
        m_userPools = objects;
        m_context = context;
    }

    @Override
    public int getCount() {
        return m_userPools.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows don't use getItem or getItemId, because getView reads m_userPools directly by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused and a new one is inflated only when none is given. Listeners
        // are set again on every bind, so a recycled row's clicks go to the pool now at its
        // position.
        if (row == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(m_context);
            row = layoutInflater.inflate(R.layout.row_pool, parent, false);

        }

        final Pool userPool = m_userPools.get(position);

        TextView tvPoolName = (TextView) row.findViewById(R.id.tvPoolName);
        tvPoolName.setText(userPool.getName());
        tvPoolName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(m_context, PoolActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                // activity, such as the application context that PoolsListActivity passes in.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(PoolActivity.EXTRA_USERPOOLID, userPool.getId());
                m_context.startActivity(intent);
            }
        });
        
        ImageView imgGraph = (ImageView) row.findViewById(R.id.imgGraph);
        imgGraph.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            Intent intent = new Intent(m_context, GraphActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            intent.putExtra(GraphActivity.EXTRA_POOLID, userPool.getId());
	            m_context.startActivity(intent);
			}
		});

        return row;
    }
}
