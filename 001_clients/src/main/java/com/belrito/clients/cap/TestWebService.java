/*
 * A command-line driver that sends hand-built XML messages to two local web service endpoints
 * through a single Apache Axis Call per run, with the session kept across calls. Message templates
 * have their placeholders filled by replaceFirst. With -e it logs in (registration request, nonce,
 * hashed password, then an acknowledgement carrying the userUID that MessageParser reads from the
 * reply), dials, logs off and dials again. With -p it logs in and then polls the provisioning
 * endpoint repeatedly with empty messages.
 */
package com.belrito.clients.cap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import com.belrito.clients.oci.OCIClientUtil;
import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TestWebService {

	/**
	 * The upper-case words are placeholders that replaceFirst swaps out. They are read as regular
	 * expressions; the values that replace them are quoted, so $ or \ in them is taken as it is.
	 */
	public static String regAuth = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"CAP\" version=\"13.0\"><command commandType=\"registerAuthentication\"><commandData><user userType=\"CallClient\"><id>USERNAME</id><applicationId>CommPilotController</applicationId></user></commandData></command></BelritoDocument>";
	public static String regRes = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"CAP\" version=\"13.0\"><command commandType=\"registerRequest\"><commandData><user userType=\"CallClient\"><id>USERNAME</id><securePassword>PASSWORD</securePassword><applicationId>CommPilotController</applicationId></user></commandData></command></BelritoDocument>";
	public static String acknowledgement = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"CAP\" version=\"13.0\"><command commandType=\"acknowledgement\"><commandData><user id=\"USERNAME\" userType=\"CallClient\" userUid=\"USERUID\"><message messageName=\"registerResponse\"/><applicationId>CommPilotController</applicationId></user></commandData></command></BelritoDocument>";
	public static String dialCommand = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"CAP\" version=\"13.0\"><command commandType=\"callAction\"><commandData><user userType=\"CallClient\" userUid=\"USERUID\"><action actionType=\"Dial\"><actionParam actionParamName=\"Number\">PHONENUMBER</actionParam></action></user></commandData></command></BelritoDocument>";
	/**
	 * The two login templates for the provisioning service declare ISO-8859-1, while the others
	 * declare UTF-8.
	 */
	public static String requestAuthentication = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><BelritoDocument protocol=\"OSSP\" version=\"13.0\"><command commandType=\"requestAuthentication\"><commandData><loginInfo><loginId>USERNAME</loginId></loginInfo></commandData></command></BelritoDocument>";
	public static String requestLogin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><BelritoDocument protocol=\"OSSP\" version=\"13.0\"><command commandType=\"requestLogin\"><commandData><loginInfo><loginId>USERNAME</loginId><password>PASSWORD</password></loginInfo></commandData></command></BelritoDocument>";
	public static String unregister = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BelritoDocument protocol=\"CAP\" version=\"13.0\"><command commandType=\"unRegister\"><commandData><user userLogoutReason=\"ClientLogout\" userType=\"CallClient\" userUid=\"USERUID\"><applicationId>CommPilotController</applicationId></user></commandData></command></BelritoDocument>";
				
	/**
	 * Four arguments are needed even in -p mode, which does not use the number; fewer arguments,
	 * or a mode other than -e or -p, end the run without output.
	 */
	public static void main(String[] args) throws Exception {

		if (args.length < 4) return;
		
		String whichService = args[0];
		String name = args[1];
		String password = args[2];
		String number = args[3];
		TestWebService testWebService = new TestWebService();
		
		if(whichService.compareTo("-e") == 0) {
			testWebService.TestClickToDial(name, password, number);
		} else if(whichService.compareTo("-p") == 0) {
			testWebService.TestProvisioningServiceTest(name, password);
		}

	}
	
	/**
	 * Returns the userUID given by the server, or "" if any step fails. Every step uses the same
	 * Call, so all three requests travel in one session.
	 */
	private String TestExecutionServiceLogin(Call call, String userName, String password) {
		String response = "";
		String req = regAuth;
		req = req.replaceFirst("USERNAME", Matcher.quoteReplacement(userName));
		System.out.println(req);
		
		try {
						
			System.out.println("\nSending Request: "+req);			
			response = (String)call.invoke( new Object[] { req } );
			if (response == null || response.length() == 0) {
				System.out.println("\nReceived null response");				
				return "";
			}else{
				System.out.println("\nReceived response: "+response);				
			}
		}catch(AxisFault af) {
			System.out.println(af);
			return "";
		}catch(RemoteException ex) {
			System.out.println(ex);
			return "";
		}
	
		// Now parse the nonce from the response
		int pos1 = response.lastIndexOf("<nonce>");
		int pos2 = response.lastIndexOf("</nonce>");
		if (pos1 < 0 || pos2 < pos1) {
			System.out.println("\nDid not receive nonce. Command has failed: "+response);
			return "";
		}
		// For example, "<nonce> 42 </nonce>" gives "<nonce> 42 ", then " 42 " once the tag is
		// removed, then "42" after trimming.
		String nonce = response.substring(pos1,pos2);
		nonce = nonce.replaceFirst("<nonce>","");
		
		nonce = nonce.trim();
		System.out.println(nonce);
		
		// Now hash the password
		String hashPassword = OCIClientUtil.shaMessageDigest(password);
		
		if (hashPassword == null) return "";
		// The digested string is the nonce, a colon and the hashed password, such as "42:"
		// followed by the hash; a null from either digest makes the login return "".
		String passwordDigest = OCIClientUtil.md5MessageDigest(nonce + ":" +hashPassword);
		
		if (passwordDigest == null) return "";
		
		// Now create the registration request message
		req = regRes.replaceFirst("USERNAME",Matcher.quoteReplacement(userName) );
		req = req.replaceFirst("PASSWORD",passwordDigest );
		String userUID = "";
		
		try {
			System.out.println("\nSending Request: "+req);			
			response = (String)call.invoke( new Object[] { req } );
			System.out.println("\nReceived response: "+response);
		}catch(AxisFault af) {
			System.out.println(af);
			return "";
		}catch(RemoteException ex) {
			System.out.println(ex);
			return "";
		}
		
		try {
	
			// getUserUID is "" when no name matched the user UID constant, so the empty check also
			// catches replies without it. A parse exception returns "".
			MessageParser msgPar = new MessageParser();		
			msgPar.parse(response);
			userUID = msgPar.getUserUID();
			if (userUID == null || userUID.length() == 0) {
		
				System.out.println("\nDid not receive userUID. Command has failed: "+response);				
				return "";
			}
		} catch (IOException ex) {
			return "";
		} catch (SAXException ex) {
			return "";
		} catch (Exception ex) {
			return "";
		}
		
		// The reply to the acknowledgement is only printed; the userUID is returned as long as the
		// call does not throw.
		req = acknowledgement.replaceFirst("USERNAME",Matcher.quoteReplacement(userName) );
		req = req.replaceFirst("USERUID",userUID );
		
		try {
			System.out.println("\nSending Request: "+req);			
			response = (String)call.invoke( new Object[] { req } );
			System.out.println("\nReceived response: "+response);
		}catch(AxisFault af) {
			System.out.println(af);
			return "";
		}catch(RemoteException ex) {
			System.out.println(ex);
			return "";
		}

		return userUID;

	}

	/**
	 * The success line is printed whenever invoke returns without an exception; the reply itself
	 * is not examined.
	 */
	private void TestDial(Call call, String userUID, String phonenumber) {
		String req = "";
		String response = "";
		req = dialCommand.replaceFirst("USERUID",userUID );
		req = req.replaceFirst("PHONENUMBER",Matcher.quoteReplacement(phonenumber) );
		
		try {
			System.out.println("\nDialing number: "+phonenumber);
			response = (String)call.invoke( new Object[] { req } );
		}catch(AxisFault af) {
			System.out.println(af);
			System.out.println(af.getFaultReason());
			System.out.println(af.getFaultActor());
			
			// Guards against a fault with no detail elements
			if (af.getFaultDetails().length >  0) {
				// Prints the node value of the first detail's first child; by DOM rules that is
				// null when the child is an element rather than text.
				Node node = af.getFaultDetails()[0];
				
				int num = node.getChildNodes().getLength();
				
				if (num > 0) {
					String temp = node.getFirstChild().getNodeValue();
					System.out.println(temp);
				}
			}
			return;
		}catch(RemoteException ex) {
			System.out.println(ex);
			return;
		}
	
		System.out.println("Successfully dialed the number");			
	}

	/**
	 * Faults and remote errors are printed. A successful logoff prints nothing beyond the opening
	 * line.
	 */
	private void TestLogoff(Call call, String userUID) {
		String req = "";
		String response = "";
		req = unregister.replaceFirst("USERUID",userUID );
		
		try {
			System.out.println("\nLogging off");			
			response = (String)call.invoke( new Object[] { req } );
		}catch(AxisFault af) {
			System.out.println(af);
			System.out.println(af.getFaultReason());
			System.out.println(af.getFaultActor());
			
			if (af.getFaultDetails().length == 0) return;
			Node node = af.getFaultDetails()[0];
			
			int num = node.getChildNodes().getLength();
			
			if (num > 0) {
				String temp = node.getFirstChild().getNodeValue();
			}
		}catch(RemoteException rex) {
			System.out.println(rex);
		}
	}

	/**
	 * Runs the execution service cases in a fixed order on one Call. Session handling is enabled
	 * on both the Service and the Call so that later requests stay in the session set up by the
	 * login.
	 */
	private void TestClickToDial(String userName, String password, String phonenumber) {
		try{

			Service service = new Service();
			service.setMaintainSession(true);
			Call call = (Call) service.createCall();    		
			call.setMaintainSession(true);
			String endpoint = "http://localhost/webservice/services/ExecutionService";
			call.setTargetEndpointAddress( new URL(endpoint));
			call.setOperationName(new QName("processMessage"));
			String userUID = "";
        
			// Test case 1: Login to the execution service
			System.out.println("\n*********************************************");         
			System.out.println("Test login to execution service with wrong user name");         
			// The wrong-name case expects failure, so it prints SUCCEEDED when no userUID comes back.
			userUID = TestExecutionServiceLogin(call,"WrongUsername", password);
			if (userUID == null || userUID.length() == 0) {
				System.out.println("SUCCEEDED");	
			} else {
				System.out.println("FAILED");
			}
        
			System.out.println("\n*********************************************");         
			System.out.println("Test login to execution service with correct user name and password");         
			userUID = TestExecutionServiceLogin(call,userName, password);
			if (userUID == null || userUID.length() == 0) {
				System.out.println("FAILED");	
			} else {
				System.out.println("SUCCEEDED");				
			}

			System.out.println("\n*********************************************");         
			System.out.println("Test Dial with WRONG UserUID");         
			// A fixed UID that the test expects the server to reject.
			TestDial(call,"123456", phonenumber);
			
			System.out.println("\n*********************************************");         
			System.out.println("Test Dial with RIGHT UserUID");
			// If the correct login failed, userUID is "" here and the dial is still sent with that
			// empty value.
			TestDial(call,userUID, phonenumber);

			System.out.println("\n*********************************************");         
			System.out.println("Test logoff");         			
			TestLogoff(call,userUID);
			
			System.out.println("\n*********************************************");         						
			System.out.println("Test dial after logoff");
			// Reuses the UID that was just logged off, which the test expects to be refused.
			TestDial(call,userUID, phonenumber);
    
		} catch( MalformedURLException e ){
		} catch( ServiceException e ){
		}

	}
    

	/**
	 * The OSSP login on the ProvisioningService: requestAuthentication gives a nonce, and
	 * requestLogin carries the MD5 digest of "<nonce>:<SHA digest of the password>".
	 */
	private void TestProvisioningServiceLogin(Call call, String userName, String password) throws RemoteException {
		String req = requestAuthentication.replaceFirst("USERNAME", Matcher.quoteReplacement(userName));
		System.out.println("\nSending Request: "+req);
		String response = (String)call.invoke( new Object[] { req } );
		System.out.println("\nReceived response: "+response);

		// Now parse the nonce from the response
		int pos1 = response.lastIndexOf("<nonce>");
		int pos2 = response.lastIndexOf("</nonce>");
		if (pos1 < 0 || pos2 < pos1) {
			System.out.println("\nDid not receive nonce. Command has failed: "+response);
			return;
		}
		String nonce = response.substring(pos1,pos2);
		nonce = nonce.replaceFirst("<nonce>","").trim();

		// Now hash the password
		String hashPassword = OCIClientUtil.shaMessageDigest(password);
		if (hashPassword == null) return;
		String passwordDigest = OCIClientUtil.md5MessageDigest(nonce + ":" +hashPassword);
		if (passwordDigest == null) return;

		req = requestLogin.replaceFirst("USERNAME",Matcher.quoteReplacement(userName) );
		req = req.replaceFirst("PASSWORD",passwordDigest );
		System.out.println("\nSending Request: "+req);
		response = (String)call.invoke( new Object[] { req } );
		System.out.println("\nReceived response: "+response);
	}

	/**
	 * After login, sends empty messages in a loop and prints each reply. Any exception that is not
	 * an AxisFault ends the loop and is printed by the outer handlers.
	 */
	private void TestProvisioningServiceTest(String userName, String password) {
		
		try{

			Service service = new Service();
			service.setMaintainSession(true);
			Call call = (Call) service.createCall();    		
			call.setMaintainSession(true);
			String endpoint = "http://localhost/webservice/services/ProvisioningService";
			call.setTargetEndpointAddress( new URL(endpoint));
			call.setOperationName(new QName("processMessage"));
        
			TestProvisioningServiceLogin(call, userName, password);
			String position = "";
			int i = 0; 
			// position is set back to "" at the end of every pass and the comparison is against
			// the same literal, so the loop continues until an exception other than AxisFault
			// leaves it.
			while( position == "" ){
				try {
					i++;
				System.out.println("Sending " + i);
				position = (String)call.invoke( new Object[] { "" } );
				Thread.sleep(100);
				} catch ( AxisFault af ){
					// continue skips the 100 ms sleep, so after a fault the next request is sent
					// at once.
					System.err.println("Exception Description " + af.getFaultReason());					
					continue;
				}
				if (position == null || position.length() == 0) {
					System.out.println("Did not get response");
				}else{
				System.out.println("Got result : " + position);
				}
				position = "";
			}

		} catch( AxisFault af ){
			System.err.println("Exception Description " + af.getFaultReason());
		} catch (Exception e) {
			System.err.println("Exception Description " + e);
			System.err.println("Exception Description " + e.getMessage());
		}
    
	}
}
