/*
 * Runs a Jabber instant-messaging client as a MIDlet, with intro, chat, contacts, message, login,
 * settings, registration and gateway screens over a single JabberStream connection. commandAction
 * handles every user command from those screens, moves between them and sends protocol blocks
 * through the shared stream. blockArrived handles incoming Iq, Message and Presence blocks,
 * updating the lists or raising alerts. Both callbacks share static state: the online, loggingin
 * and registering flags, the current recipient, and previousScreen, which cancel and save return
 * to. A session runs from connectToJabberServer through beginConversation, which sends a Login or
 * a register request, to a result Iq in blockArrived.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;
import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.JabberListener;
import com.telvora.jabber.JabberParser;
import com.telvora.jabber.JabberStream;
import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Login;
import com.telvora.jabber.datablocks.Message;
import com.telvora.jabber.datablocks.Presence;
import com.telvora.jabber.meConnector;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Mimmo extends MIDlet implements CommandListener, JabberListener {
    private static final String PROGRAMNAME = "uMessenger";
    private static final String MYPROGRAMNAME = "uMessenger";
    private static final String VERSION = "1.0";
    private static final String LOGORESOURCE = "/icons/ulogoxl.png";
    private static final String LOGOALTTEXT = "messenger-demo.example";	
    /**
     * Title of the About alert, built from the program name and version.
     */
    private static final String ABOUTTITLE = PROGRAMNAME+" "+VERSION;
    private static final String MYURL = "www.messenger-demo.example";
    private static final String ABOUTMESSAGE = MYURL+" "+PROGRAMNAME + "\nCopyright (c) 2001, Jane Doe. All rights reserved." +
    "\nThis software contains a modified version of KvmJab, Copyright 2000 John Roe.";
    private static final String INTROMESSAGE = "Welcome!\nPlease press login to start or press menu for options";

    /**
     * Resource part of the user's JID, also sent with the Login block.
     */
    private static final String RESOURCE = "JavaPhone";
    /**
     * Default port; startApp restores it before stored settings may replace it.
     */
    private static final int SERVER_PORT = 5222;
    /**
     * Millisecond cutoff compared with System.currentTimeMillis in startApp; at or after it only
     * an expiry screen with Exit is shown.
     */
    private static final long BESTBEFORE = 1005559460000L;        
    
    /**
     * Stays null if the logo resource cannot be loaded, so the intro form checks it before
     * appending.
     */
    private static Image theLogo;

    // intro screen
    private static Form introForm;

    // chat screen
    private static ChatList chatList;

    /**
     * commandAction dispatches by object identity, so each command must be its own instance even
     * when labels match, as loginCommand and connectCommand do.
     */
    private static Command logoutCommand,
	gatewayCommand,
	settingsCommand,
	helpCommand,
	exitCommand,
	loginCommand,
	buddiesCommand,
	newMessageCommand,
	clearCommand,
	newAccountCommand;

    // login screen
    private static Form loginForm;
    /**
     * Recreated and prefilled from the store each time the login command is chosen.
     */
    private static TextField userTF,
	serverTF,
	passTF;
    /**
     * Exclusive choice where index 0 is "yes", read as the save-password flag on connect.
     */
    private static ChoiceGroup savepwdCG;

    private static Command connectCommand,
	cancelLoginCommand;

    // buddy list screen
    private static BuddyList buddyList;
    private static Command chatCommand,
	newBuddyCommand,
	editBuddyCommand,
	deleteBuddyCommand,
	getRosterCommand;

    // message screen
    private static TextBox messageTB;
    private static Command sendMessageCommand,
	cancelMessageCommand;

    // settings screen
    private static Form settingsForm;
    /**
     * The settings fields are created together with settingsForm and take their initial values
     * from the lists and port at that moment.
     */
    private static TextField maxMessagesTF;
    private static TextField serverPortTF;
    private static ChoiceGroup viewBuddyCG, viewNamesCG;
    private static Command saveSettingsCommand, cancelSettingsCommand;

    // new contact screens
    private static List contactTypeList;
    /**
     * Rebuilt for every add or edit, so it never carries data from an earlier contact.
     */
    private static ContactForm contactForm;

    private static Command addContactCommand,
	cancelContactCommand;
    
    // register form
    private static RegisterForm registerForm;
    // Transport register form
    private static GatewayForm gatewayForm;

    /**
     * Created lazily; registerCommand and cancelRegisterCommand are recreated whenever a register
     * or gateway form is built, and commandAction tells the two uses apart by the source screen.
     */
    private static Command submitCommand,
	registerCommand,
	cancelRegisterCommand;

    // confirm forms
    private static ConfirmForm confirmForm;
    /**
     * Answer the subscription prompt shown on confirmForm.
     */
    private static Command yesCommand, noCommand;

    // Class Variables
    private static Display display;
    /**
     * Set by the first child-less result Iq after login; cleared on logout, exit, connection loss
     * and connection failure.
     */
    private static boolean online=false;
    /**
     * Built on connect as user@server/RESOURCE; chatList lines tagged with it are the user's own.
     */
    private static JID myJID;
    /**
     * Screen that cancel, save and subscription answers return to; set before leaving a list or
     * form.
     */
    private static Displayable previousScreen;

    /**
     * Null while not connected; set only by connectToJabberServer and nulled on logout, cancel,
     * exit, finished registration and connect failure.
     */
    private static JabberStream theStream;
    private static JabberParser jabberParser;
    /**
     * Persists settings and account data across runs.
     */
    private static MimmoStore mimmoStore;

    /**
     * Gateway address taken from gatewayForm, used both as the register target and in the
     * confirmation alert.
     */
    private static String transportJID;
    private static String username,
	password,
	server;
    private static int serverPort=SERVER_PORT;

    // active user interactions
    private static boolean registering=false,
	loggingin=false;
    /**
     * Target of outgoing messages; set by selecting a contact or chat line, or by the first
     * incoming message while it is still null.
     */
    private static JID recipient=null;
    /**
     * From address of the latest subscribe presence, read when the user answers Yes.
     */
    private static String subscribeReqSender=null;
    
    /**
     * Builds commands, parser, store and logo only; screens are built later by startApp because
     * the expiry check decides which screens exist.
     */
    public Mimmo() {
	display=Display.getDisplay(this);
	
	// Build the commands
	
	loginCommand = new Command("Login", Command.OK, 1); // Generic commands
	// Shares the label of loginCommand but must stay a separate object, since loginCommand opens
	// the form while this one connects.
	connectCommand = new Command("Login", Command.OK, 1);  // connect button on login screen
	cancelLoginCommand = new Command("Cancel", Command.CANCEL, 2);

	// In MIDP a lower priority value is more important, so the 99 commands such as Exit and About
	// sort last in the menus.
	gatewayCommand = new Command("New gateway", Command.SCREEN, 40);
	settingsCommand = new Command("Settings", Command.SCREEN, 50);
	logoutCommand=new Command("Logout", Command.SCREEN, 60);
	exitCommand = new Command("Exit", Command.SCREEN, 99);
	helpCommand = new Command("About", Command.HELP, 99);

	// Chat Form Commands
	buddiesCommand = new Command("Contacts", Command.SCREEN, 3);
	newMessageCommand=new Command("Send Msg", Command.OK, 1);
	clearCommand=new Command("Clear", Command.SCREEN, 10);
	newAccountCommand=new Command("New account", Command.SCREEN, 50);

	addContactCommand = new Command("Add", Command.OK, 1);  
	cancelContactCommand = new Command("Cancel", Command.CANCEL, 2);

	// Common Contact List Commands
	chatCommand=new Command("Chat", Command.SCREEN, 3);

	// Contact List Commands
	newBuddyCommand = new Command("Add contact", Command.SCREEN, 4);
	editBuddyCommand = new Command("Edit selected contact", Command.SCREEN, 5);
	deleteBuddyCommand = new Command("Delete selected contact", Command.SCREEN, 6);
	getRosterCommand = new Command("Update contacts", Command.SCREEN, 10);

	// chat message screen
	sendMessageCommand = new Command("Send", Command.OK, 2);
	cancelMessageCommand = new Command("Cancel", Command.CANCEL, 3);

	
	
	// others
	yesCommand = new Command("Yes", Command.OK, 1);
	noCommand = new Command("No", Command.CANCEL, 2);
	
	jabberParser = new JabberParser();
	mimmoStore = new MimmoStore();
	
	// A missing logo is not fatal; the app runs without the image.
	try {
	    theLogo = Image.createImage(LOGORESOURCE);
	} catch (Exception e) {
	    theLogo = null;
	    e.printStackTrace();
	}
    }
    
    // MIDlet callbacks

    public void startApp() {
	// chatList is non-null only after buildScreens has run, so this test recognises a resume.
	if(chatList!=null && System.currentTimeMillis()<BESTBEFORE)
	    return; // resumed after pauseApp: the screens and the session stay as they were
	// Reset before buildScreens so a run without stored settings uses the default port.
	serverPort=SERVER_PORT;
	
	if(System.currentTimeMillis()<BESTBEFORE) {
	    buildScreens();
	} else {
	    // The expired form gets only Exit, so no other screen can be reached.
	    introForm=new Form(PROGRAMNAME + " has expired!");
	    introForm.append("This demo version has expired! Please download a new version from "+MYURL);
	    introForm.addCommand(exitCommand);
	    introForm.setCommandListener(this);
	}
	
	display.setCurrent(introForm);
    }
    
    /**
     * Loads the settings and builds the screens of a copy that has not expired.
     */
    void buildScreens() {
	// Defaults for an empty store: 10 chat lines, view code 0 (nicknames) and all contacts shown.
	int maxMessages=10,
	    viewNames=0;
	boolean viewAll=true;

	Hashtable mimmoSettings = mimmoStore.loadSettings();
	// A non-empty settings table must hold all four keys, since each value is cast and unboxed; a
	// missing one throws out of startApp.
	if(!mimmoSettings.isEmpty()) {
	    maxMessages=((Integer)mimmoSettings.get("maxMessages")).intValue();
	    viewNames=((Integer)mimmoSettings.get("viewNames")).intValue();
	    viewAll=((Boolean)mimmoSettings.get("viewAll")).booleanValue();
	    serverPort=((Integer)mimmoSettings.get("serverPort")).intValue();
	}
	
	introForm=new Form(PROGRAMNAME);
	introForm.append(INTROMESSAGE);
	if(theLogo!=null)
	    introForm.append(theLogo);
	
	introForm.addCommand(loginCommand);
	introForm.addCommand(newAccountCommand);
	introForm.addCommand(settingsCommand);
	introForm.addCommand(helpCommand);
	introForm.addCommand(exitCommand);
	introForm.setCommandListener(this);	    
	
	// create the chat screen
	chatList = new ChatList("Chat");
	// View codes are 0 for nicknames, 1 for names and anything else for full JIDs, as blockArrived
	// and commandAction read them.
	chatList.setJIDView(viewNames);
	chatList.setMaxMessages(maxMessages);
	chatList.addCommand(buddiesCommand);
	chatList.addCommand(newMessageCommand);
	chatList.addCommand(clearCommand);
	chatList.addCommand(gatewayCommand);
	chatList.addCommand(settingsCommand);
	chatList.addCommand(logoutCommand);
	chatList.addCommand(helpCommand);
	chatList.addCommand(exitCommand);
	chatList.setCommandListener(this);		

	buddyList=new BuddyList("Contacts");
	buddyList.setJIDView(viewNames);
	buddyList.setViewAll(viewAll);
	buddyList.addCommand(chatCommand);
	buddyList.addCommand(newBuddyCommand);
	buddyList.addCommand(editBuddyCommand);
	buddyList.addCommand(deleteBuddyCommand);
	buddyList.addCommand(getRosterCommand);
	buddyList.addCommand(gatewayCommand);
	buddyList.addCommand(settingsCommand);
	buddyList.addCommand(logoutCommand);
	buddyList.addCommand(helpCommand);
	buddyList.addCommand(exitCommand);
	buddyList.setCommandListener(this);
	
	// Holds up to 1024 characters with no input constraints (0 means any text).
	messageTB=new TextBox("New message", "", 1024, 0);
	messageTB.addCommand(sendMessageCommand);
	messageTB.addCommand(cancelMessageCommand);
	messageTB.setCommandListener(this);

	// A single confirmation form, reused for every subscription request.
	confirmForm=new ConfirmForm();
	confirmForm.addCommand(yesCommand);
	confirmForm.addCommand(noCommand);
	confirmForm.setCommandListener(this);
	
    }

    /**
     * Sends an away presence but keeps the connection open so a resume can continue the session;
     * send failures are only printed.
     */
    public void pauseApp() {
	try {
	    if(theStream!=null) {
		theStream.send(jabberParser.away());
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Closes the stream and the store; failures are printed and not rethrown, so the exit path
     * still reaches notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
	try {
	    if(theStream!=null) {
		theStream.close();
	    }
	    mimmoStore.close();
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Listener callback that sends the opening request on the new stream: a Login with RESOURCE
     * while logging in, or a register request to the server while registering. On failure both
     * flags are cleared and an alert is shown.
     */
    public void beginConversation() {
	try {
	    if(!registering) {
		// Status line shown on the login form, which connect has already emptied.
		loginForm.append("Verifying Username and Password ...\n");
		theStream.send(new Login(username, password, RESOURCE));
	    } else {
		theStream.send(jabberParser.registerRequest(server));
	    }
	} catch(Exception e) {
	    loggingin=registering=false;
	    display.setCurrent(new Alert("Exception", e.toString(), null, AlertType.ERROR));
	    e.printStackTrace();
	}
    }
    
    /**
     * Routes each incoming block by its class; any exception is printed and swallowed so one bad
     * block does not stop the listener.
     */
    public void blockArrived(JabberDataBlock data) {
	try {
	    if(data instanceof Iq) {
		Iq iq=(Iq)data;
		Vector iqVector=iq.getChildBlocks();
		String type=data.getAttribute("type");
		
		/*
		 * Check the Jabber definitions for what an Iq package looks like...
		 * Its a bit messy!!!
		 */
		if(type!=null && type.equals("result") && iqVector==null && !online) {
		    if(!registering) {
			online=true;
			loggingin=false;

			// change presence to say logged in...
			Presence presence=new Presence();
			// A Presence with no attributes set here announces the user as available.
			theStream.send(presence);
		    
			// ask for roster
			buddyList.populating();
			// The answer comes back as an Iq with a jabber:iq:roster query and is handled further
			// down.
			theStream.send(jabberParser.rosterRequest());
			
			// enable logged in buttons
			chatList.logged(true);
		    
			// bring up contact list
			display.setCurrent(buddyList);
		    } else {
			// A new-account session ends here, so the stream is closed and nulled rather than kept
			// for chat.
			registering=false;			   
			// notify user
			theStream.close();
			theStream=null;
			display.setCurrent(new Alert("Registration OK", "You have a new account on " +
						     server, null, AlertType.CONFIRMATION));
		    }
		} else if(type!=null && type.equals("result") && iqVector==null && online && gatewayForm!=null) {
		    gatewayForm=null;
		    // notify user
		    display.setCurrent(new Alert("Gateway OK", "You have registered on " +
						 transportJID, null, AlertType.CONFIRMATION));
		} else if(type!=null && type.equals("error")) {
		    // some error occurred
		    Alert alert=new Alert("Error", jabberParser.error(iq), 
					  null, AlertType.ERROR);
		    // FOREVER keeps the error up until the user dismisses it.
		    alert.setTimeout(Alert.FOREVER);
		    display.setCurrent(alert);
		    if(loggingin) {
			// Removing connectCommand leaves only Cancel, which closes the stream and returns to
			// the intro screen.
			while(loginForm.size()>0)
			    loginForm.delete(0);
			loginForm.append("Login aborted!\nPress cancel");
			loginForm.removeCommand(connectCommand);
			loggingin=false;
		    } else if(registering) {
			registering=false;
		    }
		} else if(iqVector!=null) {
		    // iterate through the vector looking for 'queries'
		    for(int i=0;i<iqVector.size();i++) {
			// Only children tagged query are read; any other child is ignored.
			JabberDataBlock iqElement = (JabberDataBlock)iqVector.elementAt(i);
			if(iqElement.getTagName().equals("query")) {
			    String xmlns=iqElement.getAttribute("xmlns");
			    
			    // What type of query are we dealing with?
			    if(xmlns!=null) {
				if(xmlns.equals("jabber:iq:roster")) {
				    // update buddy list
				    buddyList.updateList(jabberParser.getRoster(iq));
				    buddyList.update();
				} else if(xmlns.equals("jabber:iq:register") && type.equals("result")) {
				    // insert data
				    if(registering) {
					// Registration fields from the server fill the account form; if the server
					// says the account exists, registering ends at once, otherwise Register is
					// offered so the user can complete and send the fields.
					registerForm.
					    setFields(jabberParser.
						      registerResponse(iqElement));
					if(registerForm.isRegistered()) {
					    registering=false;
					    display.setCurrent(new Alert("Registration OK", "You have an account on " +							     server, null, AlertType.CONFIRMATION));
					} else {
					    registerForm.confirm();
					    registerForm.addCommand(registerCommand);
					}
				    } else {
					// Not registering means this answers the gateway request, so gatewayForm is
					// expected to be set.
					gatewayForm.
					    setFields(jabberParser.
						      registerResponse(iqElement));
					if(gatewayForm.isRegistered()) { 
					    display.setCurrent(new Alert("Registration OK", "Gateway already registered", null, AlertType.CONFIRMATION));
					} else {
					    gatewayForm.confirm();
					    gatewayForm.addCommand(registerCommand);
					}
				    }
				}
			    }
			}
		    }
		}
	    } else if(data instanceof Message) { // message stuff
		Message message=(Message)data;
		String type=message.getAttribute("type");
		// Error messages are shown as the user's own line prefixed with Undelivered, with the
		// parsed error text.
		if(type!=null && type.equals("error")) 
		    chatList.insert(myJID, "Undelivered: "+jabberParser.error(message));
		else {
		    String from=message.getAttribute("from");
		    // Maps the from address to a roster entry for display.
		    JID sender=buddyList.searchJID(from);
		    // With no recipient chosen, the first sender becomes one so Send Msg can reply; with
		    // view code 2 the box title shows the sender's full JID.
		    if(recipient==null) {
			recipient=sender;
			int jidView=chatList.getJIDView();
			String nickName;
			if(jidView==0) // nickname
			    nickName=recipient.getNick();
			else if (jidView==1) // name
			    nickName=recipient.getName();
			else // full jid
			    nickName=recipient.getJID();
			messageTB.setTitle("Message to "+nickName);
		    }
		    chatList.insert(sender, message.getBody());
		}
	    } else if(data instanceof Presence) {
		Presence presence=(Presence)data;
		// Every presence updates the contact list, whatever its type.
		buddyList.setPresence(presence);
	
		if(presence.getAttribute("type")!=null && presence.getAttribute("type").equals("subscribe")) {
		    subscribeReqSender=presence.getAttribute("from");
		    // Gateway subscriptions are not prompted for and no answer is sent.
		    if(subscribeReqSender!=null && !JID.isGateway(subscribeReqSender)) { // not a gateway
			confirmForm.setTitle("Subscription request");
                        confirmForm.setMessage("Do you authorize "+ subscribeReqSender + " to insert you in his contact list?");
			// Remembers which list was on screen so Yes or No returns there.
			if(chatList.isShown())
			    previousScreen=chatList;
			else
			    previousScreen=buddyList;
                        display.setCurrent(confirmForm);			
		    }		
		} else if(presence.getAttribute("type")!=null && presence.getAttribute("type").equals("unsubscribe")) {
		    // An unsubscribe is acknowledged with unsubscribed without asking the user.
		    theStream.send(jabberParser.unsubscribed(presence.getAttribute("from")));
		}
		buddyList.update();	
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	}
    }
    
    /**
     * Marks the session offline and disables the logged-in chat commands; the exception, if any,
     * is only printed.
     */
    public void connectionTerminated(Exception e) {
	online=false;
	chatList.logged(false);
	if(e!=null)
	    e.printStackTrace();
    }

    /**
     * Handles every command from every screen by identity checks in one chain; any exception ends
     * in an error alert on screen.
     */
    public void commandAction(Command c, Displayable s) {
	try {
	    // Implicit lists deliver a selection as SELECT_COMMAND, so the source screen decides what
	    // the selection means.
	    if(c==List.SELECT_COMMAND) {
		int jidView;
		if(s==buddyList) {
		    recipient=buddyList.getSelectedJID();
		    jidView=chatList.getJIDView();
		    String nickName;
		    if(jidView==0) // nickname
			nickName=recipient.getNick();
		    else if (jidView==1) // name
			nickName=recipient.getName();
		    else // full jid
			nickName=recipient.getJID();
		    messageTB.setTitle("Message to "+nickName);
		    previousScreen=s;
		    display.setCurrent(messageTB);
		} else if(s==chatList) {
		    // Selecting one of the user's own lines keeps the current recipient, so a reply goes
		    // to the last other party.
		    JID selJid=chatList.getSelectedJID();
		    if(!selJid.getJID().equals(myJID.getJID()))
			recipient=selJid;
		    jidView=chatList.getJIDView();
		    String nickName;
		    if(jidView==0) // nickname
			nickName=recipient.getNick();
		    else if (jidView==1) // name
			nickName=recipient.getName();
		    else // full jid
			nickName=recipient.getJID();
		    messageTB.setTitle("Message to "+nickName);
		    previousScreen=s;
		    display.setCurrent(messageTB);
		} else if(s==contactTypeList) {		   
		    // showing form to add a new contact
		    contactForm=new ContactForm(contactTypeList.getSelectedIndex(),
						server);
		    contactForm.addCommand(addContactCommand);
		    contactForm.addCommand(cancelContactCommand);
		    contactForm.setCommandListener(this);
		    display.setCurrent(contactForm);
		}		
	    } else if(c==newMessageCommand) {
		// Sending needs a recipient, otherwise a warning alert is shown instead.
		if(recipient!=null) {
		    previousScreen=s;
		    display.setCurrent(messageTB);
		} else {
		    Alert alert=new Alert("Error", "Select a contact "+
					  "or a message to reply to!", 
					  null, AlertType.WARNING);
		    alert.setTimeout(Alert.FOREVER);	
		    display.setCurrent(alert);
		}		   		
	    } else if(c==clearCommand) {
		chatList.deleteAll();
	    } else if(c==cancelMessageCommand) {
		// Clears the draft, then returns to previousScreen, or to the chat list if none was
		// recorded.
		messageTB.setString("");
		if(previousScreen==null)
		    display.setCurrent(chatList);
		else
		    display.setCurrent(previousScreen);
	    } else if(c==sendMessageCommand) {
		// Empty text or an empty recipient address sends nothing; the box is cleared and the chat
		// list shown either way.
		String to,message;
		message=messageTB.getString();
		to=recipient.getJID();
		if((message!=null && to!=null) && 
		   (message.length()>0 && to.length()>0)) {
		    // send the message
		    theStream.send(new Message(to, message));
		    // The sent text is echoed to the chat list as the user's own line.
		    chatList.insert(myJID, message);
		}
		messageTB.setString("");
		display.setCurrent(chatList);
	    } else if(c==buddiesCommand) { 
		display.setCurrent(buddyList);		
	    } else if(c==chatCommand) {
		display.setCurrent(chatList);		
	    } else if(c==loginCommand) { // login singleton, inserts data before connecting...
		userTF=new TextField("Username *", mimmoStore.loadUsername(), 
				     32, TextField.ANY);
		passTF=new TextField("Password *", mimmoStore.loadPassword(), 
				     32, TextField.PASSWORD);
		serverTF=new TextField("Server", mimmoStore.loadServer(), 
				       32, TextField.ANY);
		
		// The form is nulled on cancel, logout and connect failure, so it is rebuilt and refilled
		// then.
		if(loginForm==null) { // only the first time it appears
		    loginForm=new Form("Login");
		    savepwdCG=new ChoiceGroup("Save password?", ChoiceGroup.EXCLUSIVE);
		    savepwdCG.append("yes", null);
		    savepwdCG.append("no", null);
		    
		    loginForm.append(userTF);
		    loginForm.append(passTF);
		    loginForm.append(serverTF);
		    loginForm.append(savepwdCG);
		    
		    loginForm.addCommand(connectCommand);
		    loginForm.addCommand(cancelLoginCommand);
		    
		    loginForm.setCommandListener(this);
		}  
		display.setCurrent(loginForm);
	    } else if(c==connectCommand) {
		username=userTF.getString();
		password=passTF.getString();
		server=serverTF.getString();
		// Index 0 of the choice is "yes".
		boolean savepwd=savepwdCG.isSelected(0);
		if(username==null || password==null || 
		   username.length()<=0 || password.length()<=0) {
		    Alert alert=new Alert("Error", "Insert username and password!", null, AlertType.ERROR);
		    display.setCurrent(alert);
		} else {
		    // A server shorter than four characters, such as "" or "abc", falls back to a fixed
		    // default server.
		    if(server==null || server.length()<4)
			server="jabber.org";
		    // Build the myJID object
		    myJID=new JID(username+'@'+server+'/'+RESOURCE);
		    // save account data
		    mimmoStore.saveAccountInfo(username,
					       server,
					       password,
					       savepwd);
		    // reset the login form
		    while(loginForm.size()>0) 
			loginForm.delete(0);
		    // Set before connecting so an error Iq during login is shown on the login form.
		    loggingin=true;
		    loginForm.append("Connecting to "+server+" ...\n");
		    connectToJabberServer();								
		}
	    } else if(c==getRosterCommand) { // update clicked
		// Asks the server for the roster again; the answer arrives through blockArrived.
		theStream.send(jabberParser.rosterRequest());
		buddyList.update();
	    } else if(c==settingsCommand) { // settings command
		// The form is built once and reused until cancel discards it, so its fields start from the
		// values current at build time.
		previousScreen=s;
		if(settingsForm==null) {
		    settingsForm=new Form("Settings");
		    maxMessagesTF=new TextField("Max msgs", 
						new Integer(chatList.getMaxMessages()).
						toString(), 2, TextField.NUMERIC);
		    viewBuddyCG=new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
		    viewBuddyCG.append("all contacts", null);
		    viewBuddyCG.append("online contacts", null);
		    if(buddyList.isViewAll())
			viewBuddyCG.setSelectedIndex(0, true);
		    else
			viewBuddyCG.setSelectedIndex(1, true);
		    viewNamesCG=new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
		    viewNamesCG.append("Nicks", null);
		    viewNamesCG.append("Names", null);
		    viewNamesCG.append("JIDs", null);
		    viewNamesCG.setSelectedIndex(chatList.getJIDView(), true);
		    serverPortTF=new TextField("Server Port:",
					       new Integer(serverPort).
					       toString(),
					       4, TextField.NUMERIC);
		    
		    settingsForm.append(maxMessagesTF);
		    settingsForm.append(viewBuddyCG);
		    settingsForm.append(viewNamesCG);
		    settingsForm.append(serverPortTF);
		    
		    saveSettingsCommand=new Command("Save", 
						    Command.OK, 
						    1);
		    cancelSettingsCommand=new Command("Cancel", 
						      Command.CANCEL, 
						      2);
		    
		    settingsForm.addCommand(saveSettingsCommand);
		    settingsForm.addCommand(cancelSettingsCommand);
		    
		    settingsForm.setCommandListener(this);	    
		}
		display.setCurrent(settingsForm);
	    }else if(c==saveSettingsCommand) { // accepting settings
		int maxMessages,viewNames;

		// An empty or non-numeric field throws here, and the outer catch shows the exception
		// before anything is applied or saved.
		maxMessages=Integer.parseInt(maxMessagesTF.getString());
		chatList.setMaxMessages(maxMessages);
		// Index 0 is "all contacts", any other is "online contacts".
		boolean viewAll=viewBuddyCG.getSelectedIndex()==0;
		buddyList.setViewAll(viewAll);
		// The choice order Nicks, Names, JIDs gives indexes 0, 1 and 2, which are the same view
		// codes the lists use.
		viewNames=viewNamesCG.getSelectedIndex();
		buddyList.setJIDView(viewNames);
		chatList.setJIDView(viewNames);
		// Parsed after the list settings are applied, so a bad port leaves them applied but not
		// saved.
		serverPort=Integer.parseInt(serverPortTF.getString());

		mimmoStore.saveSettings(maxMessages, viewNames, viewAll, serverPort);
		
		buddyList.update();
		display.setCurrent(previousScreen);
	    } else if(c==cancelSettingsCommand) { // cancel settings
		// Discarding the form makes the next open rebuild it from the current values.
		settingsForm=null;
		display.setCurrent(previousScreen);
	    } else if(c==newBuddyCommand) { // new contact
		previousScreen=s;
		// build the type list
		if(contactTypeList==null) {
		    // Implicit, so choosing an entry arrives as SELECT_COMMAND; Add on this list builds
		    // the same contact form.
		    contactTypeList=new List("Choose contact type", List.IMPLICIT);
		    contactTypeList.append("Jabber", null);
		    contactTypeList.append("ICQ", null);
		    contactTypeList.append("Yahoo!", null);
		    contactTypeList.append("MSN", null);
		    contactTypeList.append("AIM", null);
		    
		    contactTypeList.addCommand(addContactCommand);
		    contactTypeList.addCommand(cancelContactCommand);
		    
		    contactTypeList.setCommandListener(this);
		}
		display.setCurrent(contactTypeList);		
	    } else if(c==editBuddyCommand) { // we are editing a contact 	       
		previousScreen=s;
		JID contactJID=buddyList.getSelectedJID();
		contactForm=new ContactForm(contactJID);
		contactForm.addCommand(addContactCommand);
		contactForm.addCommand(cancelContactCommand);
		contactForm.setCommandListener(this);	
		display.setCurrent(contactForm);
	    } else if(c==deleteBuddyCommand) { // delete Contact
		// Cancels the subscription first, then removes the contact from the roster.
		String selected=buddyList.getSelectedJIDString();
		theStream.send(jabberParser.unsubscribe(selected));
		theStream.send(jabberParser.rosterRemove(selected));
	    } else if(c==addContactCommand) {
		if(s==contactTypeList) {
		    previousScreen=s;
		    contactForm=new ContactForm(contactTypeList.getSelectedIndex(),
						server);
		    contactForm.addCommand(addContactCommand);
		    contactForm.addCommand(cancelContactCommand);
		    contactForm.setCommandListener(this);
		    display.setCurrent(contactForm);
		} else {
		    JID contactJID=contactForm.getJID();
		    // The contact is set in the roster, and a subscription is requested only if the bare
		    // user@host address is not yet subscribed.
		    theStream.send(jabberParser.rosterSet(contactJID));
		    if(!buddyList.isSubscribed(contactJID.getUserHost()))
			theStream.send(jabberParser.subscribe(contactJID.getUserHost()));
		    display.setCurrent(buddyList);
		}
	    } else if(c==cancelContactCommand) { // abort contact editing/creation
		contactForm=null;
		display.setCurrent(previousScreen);
	    } else if(c==yesCommand) { // authorize subscription request
		// Grants the request and, if the user is not yet subscribed to that address, asks for a
		// subscription back.
		theStream.send(jabberParser.subscribed(subscribeReqSender));
		if(!buddyList.isSubscribed(subscribeReqSender))
		    theStream.send(jabberParser.subscribe(subscribeReqSender));
		display.setCurrent(previousScreen);
	    } else if(c==noCommand) { // reject subscription
		// Rejecting sends nothing; the request simply goes unanswered.
		display.setCurrent(previousScreen);
	    } else if(c==cancelLoginCommand) { // back to intro screen
		// reset the login form
		while(loginForm.size()>0) 
		    loginForm.delete(0);
		loggingin=false;
		loginForm=null;
		if(theStream!=null) // a failed or unfinished login's connection
		    theStream.close();
		theStream=null;
		display.setCurrent(introForm);
	    } else if(c==logoutCommand) {	   
		// Logout is sent before closing, then both lists are emptied and the form nulled for the
		// next login.
		theStream.send(jabberParser.logout());
		theStream.close();
		// un-enable logged in buttons
		chatList.logged(false);
		online=false;
		loginForm=null;
		theStream=null;
		chatList.deleteAll();
		buddyList.deleteAll();
		// bring up intro screen
		display.setCurrent(introForm);
	    } else if(c==submitCommand) {
		// Submitting switches to registering mode and removes Submit so the request cannot be sent
		// twice; beginConversation then sends the register request to the chosen server.
		if(registerForm!=null) { // info submitted
		    server=registerForm.getServer();
		    registering=true;		
		    registerForm.removeCommand(submitCommand);
		    registerForm.connect();
		    connectToJabberServer();		
		    display.setCurrent(registerForm);
		} else {
		    registering=false;
		    introForm.append("\nRegistration failed.\n");
		    display.setCurrent(introForm);
		}
	    } else if(c==newAccountCommand) { // new account registration
		// Built once and kept until cancelled or sent, so a half-filled form survives leaving it.
		if(registerForm==null) {
		    registerForm=new RegisterForm("New account");
		    submitCommand=new Command("Submit", Command.OK, 1);
		    registerCommand=new Command("Register", Command.OK, 1);
		    cancelRegisterCommand=new Command("Cancel", Command.CANCEL, 2);
		    registerForm.addCommand(submitCommand);
		    registerForm.addCommand(cancelRegisterCommand);
		    registerForm.setCommandListener(this);
		}
		display.setCurrent(registerForm);
	    } else if(c==registerCommand && s==registerForm) {
		if(registerForm.check()) {
		    display.setCurrent(introForm); // first, so that it can't cover the answer's alert
		    // registering stays true, so the server's child-less result goes through the
		    // registration branch of blockArrived, which reports success and closes the stream.
		    theStream.send(jabberParser.register(registerForm.getFields(), server));
		    registerForm=null;
		} else
		    display.setCurrent(new Alert("Registration error", 
						 "Check username and password!", 
						 null, AlertType.ERROR));
	    } else if(c==registerCommand && s==gatewayForm) {
		if(gatewayForm.check()) { // we can register
		    display.setCurrent(previousScreen); // first, so that it can't cover the answer's alert
		    theStream.send(jabberParser.register(gatewayForm.getFields(), transportJID));
		} else { // something is wrong
		    display.setCurrent(new Alert("Registration error", 
						 "Check username and password!", 
						 null, AlertType.ERROR));
		}
	    } else if(c==cancelRegisterCommand && s==registerForm) {
		// Cancelling a registration also closes any stream the submit opened.
		registerForm=null;
		registering=false;
		if(theStream!=null)
		    theStream.close();
		theStream=null;
		display.setCurrent(introForm);
	    } else if(c==cancelRegisterCommand && s==gatewayForm) {
		gatewayForm=null;
		display.setCurrent(previousScreen);
	    } else if(c==gatewayCommand) {
		// The first gateway command builds the form with gatewayCommand as its own submit;
		// pressing it there reads the transport and requests its registration fields, whose answer
		// fills the form.
		if(gatewayForm==null) {
		    previousScreen=s;
		    gatewayForm=new GatewayForm("Gateway", server);
		    registerCommand=new Command("Register", Command.OK, 1);
		    cancelRegisterCommand=new Command("Cancel", Command.CANCEL, 2);
		    gatewayForm.addCommand(gatewayCommand);
		    gatewayForm.addCommand(cancelRegisterCommand);
		    gatewayForm.setCommandListener(this);
		    display.setCurrent(gatewayForm);
		} else {
		    transportJID=gatewayForm.getTransport();
		    // Removed so the register request is sent only once per form.
		    gatewayForm.removeCommand(gatewayCommand);
		    display.setCurrent(gatewayForm); // first, so that it can't cover the answer's alert
		    theStream.send(jabberParser.registerRequest(transportJID));
		}
	    } else if(c==helpCommand) { // about dialog
		// The logo may be null, in which case the alert has no image.
		Alert aboutAlert=new Alert(ABOUTTITLE, ABOUTMESSAGE, 
					   theLogo, AlertType.INFO);
		aboutAlert.setTimeout(Alert.FOREVER);	
		display.setCurrent(aboutAlert);
	    } else if(c==exitCommand) {
		// Logout is sent only when connected; the flags and form are cleared before destroyApp
		// closes the store and the MIDlet ends.
		if(theStream!=null) {
		    theStream.send(jabberParser.logout());
		    theStream.close();
		}
		if(chatList!=null)
		    chatList.logged(false);
		online=false;
		loginForm=null;
		theStream=null;
		destroyApp(false);
		notifyDestroyed();
	    }
	} catch(Exception e) {
	    display.setCurrent(new Alert("Exception", e.toString(), 
					 null, AlertType.ERROR));
	    e.printStackTrace();
	}
    }
    
    /**
     * Opens the stream to server on serverPort and registers this object as its listener; on
     * failure every flag and form is reset and the intro screen shows the error.
     */
    private void connectToJabberServer() {
	try {
	    theStream=new JabberStream(new meConnector(server, serverPort));
	    theStream.setJabberListener(this);	    
	} catch (Exception encounteredException) {
	    registering=false;
	    registerForm=null;
	    loggingin=false;
	    loginForm=null;
	    online=false;
	    theStream=null;
	    introForm.append("\nConnection failed! Retry later.\n");
	    display.setCurrent(introForm);
	    encounteredException.printStackTrace();
	}
    }
}
