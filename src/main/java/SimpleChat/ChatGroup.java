package SimpleChat;

import java.io.IOException;
import java.util.Enumeration;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.AdvertisementFactory;
import net.jxta.document.Element;
import net.jxta.endpoint.Message;
import net.jxta.exception.PeerGroupException;
import net.jxta.id.ID;
import net.jxta.id.IDFactory;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.ModuleImplAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.rendezvous.RendezVousService;

/**
 * Implements the logic for an individual ChatGroup.
 */
public class ChatGroup implements Runnable 
{

    private PeerGroup netPeerGroup;
    private DiscoveryService discovery;
    final String name;
    private String nick;
	private PeerGroup peerGroup;
	private DiscoveryService peerGroupDiscovery;
	private RendezVousService rendezvous;
	private PipeAdvertisement pipeAdv;
    private PipeService pipeService;
    private PipeMsgListener listener;
    private InputPipe inputPipe;
    private volatile boolean keepRunning;
    private ID groupID;
    private ID pipeID;

    
    /**
     * Main ChatGroup contructor.
     *
     * @param   groupName   	starts as groupName
     * @param   nick			your nick
     * @param	netPeerGroup 	netPeerGroup
     * @param	discovery		discovery
     * @param	listener		listener 
     */
    public ChatGroup(String groupName, String nick, PeerGroup netPeerGroup,DiscoveryService discovery,PipeMsgListener listener) 
    {
    	name = groupName;
    	this.nick = nick;
    	this.netPeerGroup = netPeerGroup;
    	this.discovery = discovery;
    	this.listener = listener;
    	keepRunning = true;
    	// IDs come from the name alone, so every peer using the same group name gets the same
    	// group and pipe IDs.
    	createIDs(name);   	
    }
    
    /**
     * creates group id and pipe id for chat group
     *
     * @param   name   	group name
     */
    private void createIDs(String name) 
    { 	
		groupID = getChatPeerGroupID();
		pipeID = getChatPipeID();
    }
    
    /**
     * Runnable will start in own thread
     *
     */
    public void run() 
    {
		joinGroup();
		if(!isConnected())
			return;
		
		// The pipe is attached after joinGroup, which sets peerGroup and peerGroupDiscovery that
		// attachInputPipe needs.
		if(attachInputPipe())
		{
			System.out.println("\nReady to send messages.\n");
		}
		else
		{
			System.out.println("\nAttaching input pipe to '"+name+"' failed.\n");
		}
		
		//pipe search loop
		while(keepRunning)
		{
			searchPipes();
		}
    }
    
    /**
     * Peers will search pipes all the time.
     *
     */
    private void searchPipes()
    {
    	// Up to 15 advertisements per request are asked for; replies go into the local cache that
    	// sendMessage reads.
    	peerGroupDiscovery.getRemoteAdvertisements(null, DiscoveryService.ADV, null, null, 15);
    	try 
    	{
    	    Thread.sleep(5000);
    	} 
    	catch (InterruptedException e) 
    	{
    	    System.err.println(e);
    	}
    }
    
    /**
     * sending messages
     *
     */
    public void sendMessage(Message msg)
    {
    	
    	try 
		{
		    // Each cached pipe advertisement in the group gets its own output pipe, waiting up to
		    // 5000 ms to resolve.
		    Enumeration en = peerGroupDiscovery.getLocalAdvertisements(DiscoveryService.ADV, null,null);
		    while (en.hasMoreElements()) 
			{
		    	Object adv = en.nextElement();
			
				if (adv instanceof PipeAdvertisement) 
				{
				    PipeAdvertisement pipe = (PipeAdvertisement) adv;
				    OutputPipe out = pipeService.createOutputPipe(pipe, 5000);
				    System.out.println("Sending message to: "+pipe.getName());
				    // Each pipe is sent its own clone of the message.
				    try
				    {
				    	out.send(msg.clone());
				    }
				    finally
				    {
				    	out.close();
				    }
				}
		    }
		} 
		catch (IOException e) 
		{
		    System.err.println(e);
		}
    }
       
    /**
     * Will stop sending & receiving...
     *
     */
    public void disconnect()
    {
    	// inputPipe stays null until attachInputPipe has run.
    	if(inputPipe != null)
    		inputPipe.close();
    	keepRunning = false;
    }
    
    /**
     * Returns true once the group's discovery and pipe services have been obtained.
     */
    public boolean isConnected()
    {
    	if(peerGroupDiscovery == null || pipeService == null)
    		return false;
    	
    	return true;
    }
    
    
	/**
	 * Will find a chat peer group from local cache or create a new one if 
	 * not discovered...
	 *
	 */
	public void joinGroup() 
	{
	    // look for a match in the peer group cache
	    getGroupFromLocalCache();
	
	    // if none discovered in the cache, try getting remote groups into the cache.
	    if (peerGroup == null) 
		{
	    	// Remote replies only fill the local cache, so the cache is searched again after
	    	// discovery.
	    	discoverGroups();
	    	// now see if we can deduce anything from the cache
	    	getGroupFromLocalCache();
	
	    	// create a peer group if one was not found
	    	if (peerGroup == null) 
			{
	    		createGroup();
	    		// Creation failure was printed; without a group there is nothing to join.
	    		if (peerGroup == null)
	    			return;
	    	}
		}
	    
	    System.out.println("Joining a group...");
	    AuthenticationCredential authCred;
	    // A null credential is used for membership.
	    Element cred = null;  
	    try 
		{
	    	authCred = new AuthenticationCredential(peerGroup, null, cred);
	    	MembershipService membership = peerGroup.getMembershipService();
	    	Authenticator auth = membership.apply(authCred);
	    	if (auth.isReadyForJoin()) 
			{
	    		membership.join(auth);
	    		System.out.println("Joined to: " + peerGroup.getPeerGroupName());
	    	} 
			else 
			{
	    		System.out.println("Failed to join");
	    	}
		} 
	    catch (Exception e) 
		{
	    	System.out.println("Authethication failed");
	    	e.printStackTrace();
		}
	
	    // get the discovery service for this group
	    peerGroupDiscovery = peerGroup.getDiscoveryService();
	    pipeService = peerGroup.getPipeService();
	    rendezvous = peerGroup.getRendezVousService();
		
	    if(!rendezvous.isRendezVous())
	    {	 
		
	    	// wait until we are connected to a rendezvous peer
	    	System.out.print("Waiting to connect rendezvous..");
	    	// Same as the peer start-up, but with 8 one-second polls before this peer becomes a
	    	// rendezvous itself.
	    	for (int i = 0; i < 8; i++) 
			{
	    		if (rendezvous.isConnectedToRendezVous())
	    			break;
	    		try 
					{
					 Thread.sleep(1000); }
					 catch (InterruptedException e) 
					 {
					 System.err.println(e);
					 break; 
					 }
					 System.out.print(".");
				}
	    	System.out.println();
	    	if (rendezvous.isConnectedToRendezVous()){
	    		System.out.println("Connected!");
	    	}
	    	else
	    		rendezvous.startRendezVous();
	    }
	    else
	    	rendezvous.startRendezVous();
	}
	
		
	/**
	 * private -- look for a local peer group that matches the default criteria.
	 */
	private void getGroupFromLocalCache() 
	{
	    System.out.println("--- local cache (Peer Groups)  ---");
	
	    try 
		{
	    	Enumeration en = discovery.getLocalAdvertisements(DiscoveryService.GROUP, null, null);
	    	if (en != null) 
			{
		    	while (en.hasMoreElements()) 
				{
		    		PeerGroupAdvertisement adv = (PeerGroupAdvertisement) en.nextElement();
		    		System.out.println(adv.getName() + ", group ID = "+ adv.getPeerGroupID().toString());
			
		    		// match by group ID and name
		    		if (adv.getID().equals(getPeerGroupID()) && adv.getName().equals(name)) 
					{
		    			try 
						{
		    				peerGroup = netPeerGroup.newGroup(adv);
		    			} 
		    			catch (PeerGroupException e) 
						{
		    				System.err.println(e);
		    				// On failure peerGroup stays null, so joinGroup goes on to discovery
		    				// and creation.
		    				return;
		    			}
		    			break;
		    		}
	    		}
	    	}
		} 
	    catch (IOException e) 
		{
	    	System.err.println(e);
		}
	    System.out.println("--- end local cache ---");
	}
	
	/**
	 * Flushes the given peer group advertisement, or all of them if null.
	 *
	 */
	private void flushPeerGroupAdvertisement(PeerGroupAdvertisement peerGroupAdv) 
	{	
	    // nuke everything
	    if (peerGroupAdv == null) 
	    {
	    	System.out.println("*** Warning: Flushing all PeerGroup advertisements");
	    	try 
			{
	    		Enumeration en = discovery.getLocalAdvertisements(DiscoveryService.GROUP, null,null);
	    		while (en.hasMoreElements()) 
				{
	    			PeerGroupAdvertisement adv = (PeerGroupAdvertisement) en.nextElement();
	    			discovery.flushAdvertisement(adv);
	    		}
			} 
	    	catch (IOException e) 
			{
	    		System.err.println(e);
			}
	    } 
	    else 
		{
	    	try 
			{
	    		discovery.flushAdvertisement(peerGroupAdv);
			} 
	    	catch (IOException e) 
			{
	    		System.err.println(e);
			}
		}
	}
	
	private void flushAdvertisement(Advertisement adv) 
	{	
	    // nuke everything
	    if (adv == null) 
	    {
	    	System.out.println("*** Warning: Flushing all advertisements");
	    	try 
			{
	    		Enumeration en = peerGroupDiscovery.getLocalAdvertisements(DiscoveryService.ADV, null,null);
	    		while (en.hasMoreElements()) 
				{
	    			Advertisement eADV = (Advertisement) en.nextElement();
	    			peerGroupDiscovery.flushAdvertisement(eADV);
	    		}
			} 
	    	catch (IOException e) 
			{
	    		System.err.println(e);
			}
	    } 
	    else 
		{
	    	try 
			{
	    		peerGroupDiscovery.flushAdvertisement(adv);
			} 
	    	catch (IOException e) 
			{
	    		System.err.println(e);
			}
		}
	}
	
	/**
	 * Sends remote discovery requests for peer groups.
	 *
	 */
	private void discoverGroups() 
	{
	    System.out.print("Sending a discovery message.");
	    // Three rounds of up to 5 replies with 5 seconds between them, about 15 seconds in all.
	    for (int i = 0; i < 3; i++) 
		{
	    	discovery.getRemoteAdvertisements(null, DiscoveryService.GROUP, null, null, 5);
	    	try 
			{
	    		Thread.sleep(5000);
			} 
	    	catch (Exception e) 
			{
	    		System.err.println(e);
	    		break;
			}
	    	System.out.print(".");
	    }
	    System.out.println();
	}
	
	/**
	 * Creates and publishes a new chat peer group.
	 *
	 */
	private void createGroup() 
	{
	    // Does nothing when a group was already found, so an existing group is never replaced.
	    if (peerGroup != null)
	    	return;
	
	    System.out.println("\nCreating a new group advertisement");
	    PeerGroupAdvertisement groupAdv = null;
	    try 
		{
	    	ModuleImplAdvertisement implAdv = netPeerGroup.getAllPurposePeerGroupImplAdvertisement();
	    	// Uses the same name-derived ID, so peers that create the group on their own still end
	    	// up with one group ID.
	    	peerGroup = netPeerGroup.newGroup(getChatPeerGroupID(),implAdv,name,"Hello there!");
	    	groupAdv = peerGroup.getPeerGroupAdvertisement();
	    	PeerGroupID gid = groupAdv.getPeerGroupID();
	
	    	System.out.println("  Group = " + groupAdv.getName() + "\n  Group ID = " + gid.toString());
	    } 
	    catch (Exception e) 
		{
	    	System.out.println("Group creation failed with " + e.toString());
	    	return;
		}
	
	    // now publish the new advertisement
	    try 
		{
	    	// Published both to the local cache and to remote peers, so later
	    	// getGroupFromLocalCache calls and other peers can find it.
	    	discovery.publish(groupAdv);
	    	discovery.remotePublish(groupAdv);
	    	System.out.println("Group published successfully.");
	
		} 
	    catch (Exception e) 
		{System.out.println("Error publishing group advertisement");
	    e.printStackTrace();
		}
	}
	
	
	private boolean attachInputPipe() 
	{ 
	    try 
		{
	   
	    	// The advertisement is built and published only once for each ChatGroup.
	    	if (pipeAdv == null) 
	    	{
	    		pipeAdv = loadPipeAdv();
	    	}
		
	    	pipeService = peerGroup.getPipeService();
	    	inputPipe = pipeService.createInputPipe(pipeAdv, listener);
		    return true;
	    } 
	    catch (IOException e) 
	    {
	    	System.err.println(e);
	    }
	    return false;
	
	}
		
	/**
	 * Creates the propagate pipe advertisement this application uses
	 * and publishes it in the peer group.
	 *
	 */
	private PipeAdvertisement loadPipeAdv() throws IOException 
	{	
        PipeAdvertisement adv = (PipeAdvertisement)AdvertisementFactory.newAdvertisement(PipeAdvertisement.getAdvertisementType());
        adv.setName(name);
        adv.setPipeID(getPipeID());
        // A propagate pipe sends each message to every peer listening on the pipe.
        adv.setType(PipeService.PropagateType);
        System.out.println("Publishing pipe: "+adv.getID());
        peerGroupDiscovery.publish(adv);
        peerGroupDiscovery.remotePublish(adv);

	    return adv;
	}

	private PeerGroupID getChatPeerGroupID()
	{
		if (name == null)
			return null;
			
		// Equal group names give equal byte arrays and so equal peer group IDs on every peer.
		PeerGroupID gid = IDFactory.newPeerGroupID(name.getBytes());
		System.out.println("Group name: "+name);
		System.out.println(gid);

	    return gid;
	}

	private ID getChatPipeID()
	{
		// Called from createIDs when groupID is already set; the null branch only matters if
		// groupID has not been made yet.
		if (groupID == null) {
		    if (name == null)
		    	return null;
		    else
		    	groupID = getChatPeerGroupID();
		    }
		
		    // The pipe ID is derived from the group ID and the name, so it is the same for every
		    // peer with that group name.
		    ID pipeID = IDFactory.newPipeID((PeerGroupID) groupID, name.getBytes());
		    System.out.println(pipeID.toString());

		    return pipeID;
	}
	
	
	/**
	 * Accessor for the PeerGroupID.  (constructs a new peergroup id if none exists)
	 *
	 */
	public ID getPeerGroupID() 
	{	
	    if (groupID == null) 
		{
	    	groupID = getChatPeerGroupID();
	    }
	    return groupID;
	}
	
	/**
	 * Accessor for the PipeID.   (constructs a new pipe id if none exists)
	 */
    public ID getPipeID() 
    {	
    	if (pipeID == null) 
		{
    		pipeID = getChatPipeID();
		}
    	return pipeID;
    }
    
}
