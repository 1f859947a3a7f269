package com.ixtenix.funnetworks.grid;

import com.ixtenix.funnetworks.GridRefreshReason;

/**
 * One grid check on its own thread: downloads the grid when asked to, hands the ad providers on,
 * then frees the setup for the next check and refreshes the grid button.
 */
class GridChecker extends Thread {

	private final GridSetup setup;

	private final boolean download;

	private final String source;

	private final GridRefreshReason reason;

	GridChecker(GridSetup setup, boolean download, String source, GridRefreshReason reason) {
		super("GridChecker");
		this.setup = setup;
		this.download = download;
		this.source = source;
		this.reason = reason;
	}

	@Override
	public void run() {
		try {
			if (download) {
				setup.gridManager.downloadGrid(source, reason);
			}
			setup.gridManager.handOnAdProviders();
		} finally {
			// In finally, so a failed download still frees the setup. It runs under the setup's
			// lock, so clearing the checker and marking the download finished are seen together.
			synchronized (setup) {
				setup.checker = null;
				if (download) {
					setup.downloadFinished();
				}
			}
		}
		// Outside the finally: skipped when the download or the hand-on throws.
		setup.showGridButton();
	}
}
