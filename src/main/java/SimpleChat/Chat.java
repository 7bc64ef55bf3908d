/*
 * Runs a console chat over JXTA: main starts the net peer group, picks a nick, then run reads
 * stdin lines until /quit or end of input. Each line is either a command that edits the groups
 * map, the nick or currentGroup, or chat text that sendMessage wraps in a "messageData" element
 * and hands to the current ChatGroup. Each ChatGroup gets this object as its pipe listener and
 * does its own discovery and joining on a separate thread. Incoming messages arrive in
 * pipeMsgEvent, which reads the shared currentGroup to decide what to print. startJxta must run
 * before any group is joined, because joinGroup passes netPeerGroup and discovery to each new
 * ChatGroup.
 */
package SimpleChat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import net.jxta.discovery.DiscoveryService;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.exception.PeerGroupException;
import net.jxta.peergroup.PeerGroup;
import net.jxta.peergroup.PeerGroupFactory;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.rendezvous.RendezVousService;

/**
 * Implements the interaction logic for the commandline based chat application.
 */
public class Chat implements PipeMsgListener 
{

	/**
	 * Stays null until startJxta succeeds; every ChatGroup is built from it.
	 */
	private PeerGroup netPeerGroup = null;
    private DiscoveryService discovery;
    private RendezVousService rendezvous;
    private PipeService pipeService;
    
    /**
     * Maps a group name to its ChatGroup; each key equals that group's name field.
     */
    private HashMap groups;
    private ChatGroup currentGroup;
    /**
     * Used as the prefix of every outgoing chat line and handed to each ChatGroup when it is
     * created.
     */
    private String nick;
    
    /**
     * Default cotr.
     *
     */
    public Chat() 
    {
    	groups = new HashMap();
    }
    
    /**
     * Main application entry.
     *
     * @param   argv   arguments
     */
    public static void main(String[] argv) 
    {
		Chat chat = new Chat();
		System.out.println("Starting Chat...");
		chat.startJxta();
		
		// Exactly one argument becomes the nick; otherwise Math.random() in [0,1) times 1000 is
		// truncated to 0..999, e.g. 0.4273 gives "ChatUser427".
		if(argv.length == 1)
		{
			chat.changeNick(argv[0]);
		}
		else
		{
			int rand = (int) (1000*Math.random());
			chat.changeNick("ChatUser"+rand);
		}
		
		//start running...
		chat.run();
		// run returns on /quit, on end of input or after an I/O error; exiting also stops the
		// group threads, which loop until disconnected.
		System.exit(0);
    }
    
    
    /**
     * Starts this Jxta peer.
     */
    private void startJxta() 
    {
	   
		try 
		{
		    netPeerGroup = PeerGroupFactory.newNetPeerGroup();
		} 
		catch (PeerGroupException e) 
		{
		    // could not instantiate the group, print the error and exit
		    System.err.println(e);
		    // Every later step needs netPeerGroup, so the process ends here.
		    System.exit(0);
		}
	
		discovery = netPeerGroup.getDiscoveryService();
		rendezvous = netPeerGroup.getRendezVousService();
		
		// A peer that is not a rendezvous polls up to 10 times, one second apart, for a rendezvous
		// connection, and becomes a rendezvous itself if none appears.
		if(!rendezvous.isRendezVous())
		{
			System.out.print("Waiting to connect rendezvous..");
			for (int i = 0; i < 10; i++) 
			{
				if (rendezvous.isConnectedToRendezVous())
					break;
				try 
				    {
				    	Thread.sleep(1000); 
				    }
				catch (InterruptedException e) 
					{
			    		System.err.println(e);
			    		// An interrupt ends the wait early; the check below still decides whether
			    		// to start a rendezvous.
			    		break; 
					}
				System.out.print(".");
			}
			
			if (rendezvous.isConnectedToRendezVous())
			{
				System.out.println("Connected!");
			}
			else
			{
				System.out.println("Time out.. peer is not connected to rendezvous");
				System.out.println("Starting RendezVous");
				rendezvous.startRendezVous();
			}
		}
		else
		{
			rendezvous.startRendezVous();
			System.out.println("Starting RendezVous");
		}

    }
    
    /**
     * Main application loop. 
     *
     */
    public void run()
    {
    	//join default group 
    	joinGroup("DefaultGroup");
    	
    	// DefaultGroup was joined just above, so currentGroup is set, but sending is refused until
    	// that group's thread has connected.
    	try 
		{
    		// Set when the line was a /nick command, so the end of the loop announces the change
    		// and skips the chat branch.
    		boolean changenick = false;
    		String inputLine;
    		BufferedReader stdin = new BufferedReader( new InputStreamReader( System.in ) );
    		
    		
    		//main loop
    		while ( (inputLine = stdin.readLine()) != null ) 
    		{
    			
    			//Quit
    			if(inputLine.equalsIgnoreCase("/quit"))
    			{
    				// Each group is made current in turn so sendMessage announces the leave to it;
    				// removal goes through the iterator so the map can change during the walk.
    				Iterator iter = groups.values().iterator();
    				while(iter.hasNext())
    				{
    					currentGroup = (ChatGroup)iter.next();
    					System.out.println("Leaving "+currentGroup.name);
    					// The newline is appended because pipeMsgEvent prints with print rather
    					// than println.
    					sendMessage(nick+" has left "+(char)0x0A);
    					currentGroup.disconnect();
    					iter.remove();
    				}
    				System.out.println("closing connections..");
    				break;
    			}
    			
    			//change nick
    			if(inputLine.startsWith("/nick"))
    			{
    				changenick = true;
    				// "/nick" alone is length 5, so it only prints the nick; for "/nick bob" the
    				// text from index 6 is "bob".
    				if(inputLine.length() <= 6)//only /nick query
    				{
    					System.out.println("Your nick is: "+nick);
    				}
    				else // /nick new
    				{
    					String oldnick = nick;
    					changeNick(inputLine.substring(6));
    					// The line is replaced by the announcement, which the changenick branch
    					// below sends.
    					inputLine = oldnick+" changed his/her nick to: "+nick;
    				}
    			}
    			
    			//change group
    			if(inputLine.startsWith("/join "))
    			{
    				// "/join " is 6 characters, so a name must follow; a known name only switches
    				// currentGroup, while an unknown one creates, joins and switches to a new
    				// group.
    				if(inputLine.length() > 6)
    				{
	    				if(groups.containsKey(inputLine.substring(6)))
	    				{
	    					String groupName = inputLine.substring(6);
	    					System.out.println("Trying to change to '"+groupName+"'");
	    					if(changeGroup(groupName))
	    					{
	    						System.out.println("Group changed succesfully");
	    					}
	    					else
	    					{
	    						System.out.println("Failed to change the group");
	    					}
	    				}
	    				else
	    				{
	    					joinGroup(inputLine.substring(6));
	    				}
	    			}
    			}
    			
    			//leave current group
    			if(inputLine.equalsIgnoreCase("/leave"))
    			{
    				// /leave never leaves DefaultGroup.
    				if(currentGroup == null || currentGroup.name.equals("DefaultGroup"))
    				{
    					System.out.println("joined to DefaultGroup");
    				}
    				else
    				{
	    				System.out.println("Leaving Group "+currentGroup.name);
	    				leaveGroup();
	    				
	    				// leaveGroup has already removed the current group and cleared
	    				// currentGroup; if any group remains, DefaultGroup is tried, and
	    				// changeGroup returns false when it is no longer in the map.
	    				Iterator iter = groups.keySet().iterator();
	    				if(iter.hasNext())
	    				{
	    					String groupName = "DefaultGroup";
	    					System.out.println("Trying to change to '"+groupName+"'");
	    					if(changeGroup(groupName))
	    					{
	    						System.out.println("Group changed succesfully");
	    					}
	    					else
	    					{
	    						System.out.println("Failed to change the group, no current group");
	    					}
	    				}
	    				else
	    				{
	    					System.out.println("No other groups are available");
	    				}
	    				
	    				
	    			}
    			}
    			
    			//print current group
    			if(inputLine.equalsIgnoreCase("/current"))
    			{
    				if(currentGroup == null)
    				{
    					System.out.println("Not joined to any group");
    				}
    				else
    				{
    					System.out.println(currentGroup.name+" is current group");
    				}
    			}
    			
    			//print help
    			if(inputLine.startsWith("/help") || inputLine.equalsIgnoreCase("/") || inputLine.equalsIgnoreCase(""))
    			{
    				// An empty line or a bare "/" also prints this help.
    				String help = 	"--- General use ---\n\n" +
    								"To send a message type text and press Enter\n\n" +
    								"--- Commands ---\n\n" +
									"/ - print help\n" +
									"/help - print help\n" +
									"/quit - quit chat\n" +
									"/nick - print nick\n" +
									"/nick <new nick> - change nick\n" +
									"/list - list groups\n" +
									"/join <group name> - join group\n" +
									"/leave - leave current group\n" +
									"/current - shows the current active group\n";
					System.out.println(help);
    			}
    			
    			//list groups
    			if(inputLine.equalsIgnoreCase("/list"))
    			{
    				// Names come out in HashMap order, which is unspecified.
    				Iterator iter = groups.keySet().iterator();
    				if(!iter.hasNext())
					{
						System.out.println("There are no groups");
					}
    				while(iter.hasNext())
    				{
    					System.out.println(iter.next());
    				}
    				
    			}
    			
    			//clean command variables
    			if(changenick)
    			{
    				changenick = false;
    				// Only the rewritten announcement is longer than 6; a plain "/nick" query
    				// sends nothing.
    				if(inputLine.length() > 6 && currentGroup != null)
    				{	
    					//announce the nick change to the group
   						sendMessage(inputLine+(char)0x0A);	
    				}
    				// Skips the chat branch so the command line is never sent as text.
    				continue;
    			}
    			
    			//clean others
    			if(inputLine.equalsIgnoreCase("/list") ||
	    		   inputLine.startsWith("/help") ||	
					inputLine.equalsIgnoreCase("/") ||
					inputLine.equalsIgnoreCase("") ||
					inputLine.startsWith("/join") ||
					inputLine.startsWith("/leave") ||
					inputLine.startsWith("/current"))
    			{}
    			else
    			{
    				if(currentGroup != null)
    				{
   						sendMessage(nick+": "+inputLine+(char)0x0A);
    				}
    				else
    				{
    					System.out.println("Not connected to any group");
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
     * Changes the nick of this user.
     *
     */
    private void changeNick(String newNick) 
    {
    	// Only the local field changes; it affects lines sent afterwards and groups created
    	// afterwards.
    	nick = newNick;
    	System.out.println("*** You are known as: "+nick);
    }
    
    /**
     * Joins the named group, makes it current and starts its thread.
     * 
     */
    public void joinGroup(String name) 
    {
    	System.out.println("Joining group: "+name);
    	// Passing this as the listener routes the group's input pipe messages to pipeMsgEvent.
    	ChatGroup group = new ChatGroup(name,nick,netPeerGroup,discovery,this);
    	// put replaces any entry with the same name; run calls joinGroup only for names not yet in
    	// the map, apart from DefaultGroup at start.
    	groups.put(name,group);
    	currentGroup = group;
    	// The thread discovers or creates the group, joins it and attaches the input pipe;
    	// isConnected stays false until it has the group's services.
    	new Thread(group).start();
    }
    
    /**
     * Leaves the current group.
     * 
     */
    public void leaveGroup() 
    {
    	if(currentGroup != null)
    	{
	    	currentGroup.disconnect();
	    	// Removal is by name, the key used in joinGroup.
	    	groups.remove(currentGroup.name);
	    	currentGroup = null;
    	}
    	
    }
    
    /**
     * Change group returns false if group is not in groups.
     *
     */
    public boolean changeGroup(String name) 
    {
    	if(groups.containsKey(name))
    	{
    		currentGroup = (ChatGroup)groups.get(name);
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * The sendMessage function.
     *
     */
    public void sendMessage(String content) 
    {
    
    	
    	// currentGroup must not be null here; callers check that. Until the group thread has got the
    	// group's discovery and pipe services, sending is refused.
    	if(!currentGroup.isConnected())
    	{
    		System.out.println("Not connected to group: "+currentGroup.name);
    		return;
    	}
    	
    	Message msg = new Message();
    	// pipeMsgEvent reads the text back under this same element name.
    	MessageElement msgElement = new StringMessageElement("messageData", content, null);
    	msg.addMessageElement(msgElement); 
    	
    	// ChatGroup sends a clone to every pipe advertisement in its local cache.
    	currentGroup.sendMessage(msg);
    	
    }
    
    /**
     * listener function.
     *
     */
    public void pipeMsgEvent(PipeMsgEvent event) 
    {
		Message msg = null;
		MessageElement msgElement = null;
	
		// grab the message from the event
		//
		try 
		{
		    msg = event.getMessage();
		    if (msg == null) 
		    {
		    	return;
		    }
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
		    return;
		}
		
		// Fetch the message and process it
	    Iterator it = msg.getMessageElements();
	    // A message without elements is ignored.
	    if (!it.hasNext()) {
	    	return;
	    }
	    // The element is looked up by the name sendMessage gives it.
	    msgElement = msg.getMessageElement(null, "messageData");
	    if(msgElement.toString() == null)
	    {
	    	System.out.println("null msg received");
	    }
	    else
	    {
	    	// Every joined group's input pipe reports here; only messages on the current group's
	    	// pipe ID are printed, and the rest are dropped.
	    	if(currentGroup.getPipeID().equals(event.getPipeID()))
	    	System.out.print(">"+msgElement.toString());
	    }	
    }
    
    
}
