package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, from the screen's row layout: each shows its track's title, the
 * current track's row is activated and shows row_state while it plays. A tap goes to the
 * ItemClickListener. A long press opens a context menu that the ContextMenuListener builds; for a
 * downloadable track the adapter adds the download cache's actions, groups 11 to 19 with the
 * position as item id, which reach the screen's onContextItemSelected with the others.
 */
public class AudioListAdapter
	extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** The track at a position, null if none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder row, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		row.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		row.itemView.setActivated(current);
		row.state.setVisibility(current && playlist.playerState == AudioService.PlaybackState.Playing ? View.VISIBLE : View.INVISIBLE);
	}

	/** Download and play, download, cancel; play or resume, pause, stop; restart, delete. */
	private void addCacheActions(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null || !item.isDownloadable()) {
			return;
		}
		boolean current = playlist.isCurrentIndex(position);
		boolean playing = current && playlist.playerState == AudioService.PlaybackState.Playing;
		boolean paused = current && playlist.playerState == AudioService.PlaybackState.Paused;
		menu.add(11, position, 0, R.string.audio_cache_download_and_play);
		menu.add(12, position, 0, R.string.audio_cache_download);
		menu.add(13, position, 0, R.string.audio_cache_cancel_download);
		if (paused) {
			menu.add(15, position, 0, R.string.audio_cache_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_cache_play);
		}
		if (playing) {
			menu.add(16, position, 0, R.string.audio_cache_pause);
		}
		if (playing || paused) {
			menu.add(17, position, 0, R.string.audio_cache_stop);
		}
		menu.add(18, position, 0, R.string.audio_cache_restart);
		menu.add(19, position, 0, R.string.audio_cache_delete);
	}

	class RowHolder
		extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final View state;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			menuListener.onCreateItemContextMenu(menu, position);
			addCacheActions(menu, position);
		}
	}
}
