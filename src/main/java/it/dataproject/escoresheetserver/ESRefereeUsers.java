/*
 * Keeps the connected ESReferee sockets in one shared instance and pushes the match data cached by
 * ESBenchCore to them. Each socket gets the current text when it joins, and updateAllUsers sends
 * it to every member again after the file is reread. The copy-on-write list allows iteration while
 * sockets join or leave.
 */
package it.dataproject.escoresheetserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ESRefereeUsers {
	
	private static final ESRefereeUsers INSTANCE = new ESRefereeUsers();
	
	public static ESRefereeUsers getInstance() {
		return INSTANCE;
	}
	
	private List<ESReferee> members = new CopyOnWriteArrayList<>();
	
	public void join(ESReferee socketUser) {
 		members.add(socketUser);
 		String data = singleton.getEsData();
		if (data != null)
			try{
				socketUser.session.getRemote().sendStringByFuture(data);  
			} catch (Exception e){
				e.printStackTrace();
			}
 	} //join
	
	public void part(ESReferee socketUser) {
		members.remove(socketUser);
	}
	
	public void updateAllUsers(){
		String esData = singleton.getEsData();
	
		// Null means the last read of the data file failed, so nothing is sent.
		if (esData == null){
			return;
		}
	
		for (ESReferee member : members) {
			try{
				member.session.getRemote().sendStringByFuture(esData);  
			}
			catch(Exception e){ 
				e.printStackTrace() ;
			}
		}
	} //updateallusers
	
	private ESBenchCore singleton = ESBenchCore.getInstance();
}
