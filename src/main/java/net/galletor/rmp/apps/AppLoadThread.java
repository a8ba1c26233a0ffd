package net.galletor.rmp.apps;

class AppLoadThread extends Thread{

	final AppManager owner;
	AppLoadThread(AppManager activity){
		this.owner = activity;
	}
	
	/**
	 * Reloads the apps, then has the handler redraw the list.
	 */
	@Override
	public void run(){
		owner.refreshApps();
		owner.handler.sendEmptyMessage(1);
	}
}
