package net.galletor.rmp.apps;

class AppLoadThread extends Thread{

	final AppManager owner;
	AppLoadThread(AppManager activity){
		this.owner = activity;
	}
	
	/**
	 * The list is redrawn after every reload: an equal count can still hold other apps.
	 */
	@Override
	public void run(){
		owner.refreshApps();
		owner.handler.sendEmptyMessage(1);
	}
}
