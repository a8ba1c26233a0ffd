package net.galletor.rmp.apps;

class AppLoadThread extends Thread{

	final AppManager owner;
	AppLoadThread(AppManager activity){
		this.owner = activity;
	}
	
	@Override
	public void run(){
		int oldSize = owner.apps != null ? owner.apps.size(): 0;
		owner.refreshApps();
		if(oldSize != owner.apps.size()){
			owner.handler.sendEmptyMessage(1);
		}
	}
}
