/*
 * Moves files between a local path and a device over SCP, after logging in with either a password
 * or a key pair chosen by the device's SSH auth type. loginToScp runs the login, which builds a
 * host key check, connects through the shared connector, authenticates and opens a session
 * channel; only when that returns 0 does it create the SCP client that transferTo and transferFrom
 * hand to worker threads. The connection objects live in instance fields, so the expected order is
 * loginToScp, any number of transfers, then logoutFromScp, which closes the session before
 * disconnecting the client and drops the SCP client. Each transfer runs on its own thread so the
 * caller can give up after a fixed wait and report error code 29.
 */
package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.LicenseManager;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshPublicKey;
import com.maverick.ssh.SshSession;
import com.maverick.ssh1.Ssh1Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.scp.ScpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 Class: SCPTransfer
 */
public class SCPTransfer extends AbstractFileTransfer
{
	/**
	 * Created by loginToScp only when login returns 0, and set back to null by logout in SSH mode.
	 */
	protected ScpClient m_ScpClient = null; 
	protected SshClient m_sshClient = null;
	/**
	 * Device whose CLI mode, auth type, address, port and credentials drive every login, and whose
	 * description is added to the trace messages.
	 */
	protected DevID     m_devid     = null;
	
	protected SshConnector      m_sshConnector		= null;
	/**
	 * Built by hostKeyVerification and installed on both protocol contexts, so whichever version
	 * connect negotiates uses the same check.
	 */
	protected HostKeyVerification m_hkv					= null;
	/**
	 * Set to SSH_VERSION_1 or SSH_VERSION_2 from the runtime type of the client returned by
	 * connect.
	 */
	protected String              m_sshVersion			= null;
	
	/**
	 * Fallback used whenever the device reports a port of zero or less.
	 */
	protected static final int SSH_PORT = 22;
	protected static final String SSH_VERSION_1 = "SSH1";
	protected static final String SSH_VERSION_2 = "SSH2";

	/**
	 * Opened as the last login step and closed first in sshLogout, before the client is
	 * disconnected.
	 */
	protected SshSession m_sshSession = null;

	public SCPTransfer(DevID devId) throws CfgMgrException
	{
		m_devid = devId;
		
		// SCP and SSH libraries require a license
		String license = "MAVERICK_LICENSE_PLACEHOLDER";
		LicenseManager.addLicense(license); 
	}
	
	public int loginToScp() throws CfgMgrException
	{
		// login returns 0 only when the device is in SSH CLI mode and authentication succeeded;
		// otherwise it returns -1 or throws, and no SCP client is created.
		if( login() == 0 )
		{
			// If successful, set up SCP client for future use.
			m_ScpClient = new ScpClient( m_sshClient );
			return 0;
		}
		return -1;
	}
	
	protected int login() throws CfgMgrException
	{
		int result = -1;

		// Outside SSH CLI mode no connection is attempted and -1 is returned.
		if ( m_devid.isManagementCliModeSSH() )
		{
			// auth type 1 is public key authentication
			if(m_devid.getSSHAuthType() == 1)
			{
				System.out.println("trying sshPublicKeyLogin");
				result = sshPublicKeyLogin();
				System.out.println("sshPublicKeyLogin result = "+result);				
			}
			else 
			{
				System.out.println("trying sshPasswordLogin");
				result = sshPasswordLogin();
				System.out.println("sshPasswordLogin result = "+result);				
			}
		}		
		return result;
	}

	public int logoutFromScp() throws CfgMgrException
	{
		return logout();
	}
	
	protected int logout() throws CfgMgrException
	{
		int result = -1;
		
		// Exceptions raised while logging out are swallowed, so a failed logout returns -1 instead
		// of throwing; -1 is also returned outside SSH CLI mode.
		try
		{
			if ( m_devid.isManagementCliModeSSH() )
			{
				if(m_devid.getSSHAuthType() == 1)
				{
					result = sshPublicKeyLogout();
				}
				else
				{
					result = sshPasswordLogout();
				}
				// The SCP client is dropped only in SSH mode, after the connection it wraps has
				// been closed.
				if ( m_ScpClient != null )
				{
					m_ScpClient = null;
				}
			}
		}
		catch (Exception e) 
		{	
		}
		
		return result;
	}
	
	private int sshPasswordLogout() throws CfgMgrException
	{
		return sshLogout();
	}

	private int sshPublicKeyLogout() throws CfgMgrException
	{
		return sshLogout();
	}

	private int sshLogout() throws CfgMgrException
	{
		int result = 0;
		try
		{
				
			// Each field is nulled after closing, so a repeated logout, or one after a failed
			// login, skips what is already gone.
			if( m_sshSession != null )
			{
				m_sshSession.close();
				m_sshSession = null;
			}
			
			if(m_sshClient != null )
			{
				m_sshClient.disconnect();
				m_sshClient = null;
			}
			m_sshConnector = null;	
		}
		catch(Exception e)
		{
			trace( 5, "CfgMgrCli: cliLogout Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			// Code 27 marks a logout failure, as opposed to the 26 used by the login methods.
			throw new CfgMgrException(e.getMessage(), 27);
		}
		
		return result;
	}
	
	protected void hostKeyVerification() throws CfgMgrException
	{		
		// The verifier reads m_devid when the server presents its key, not when it is built.
		m_hkv = new HostKeyVerification() {
			public boolean verifyHost(String hostname,
					SshPublicKey key) {
				try {
					// The stored key is consulted for public-key logins, and for password logins
					// only when the device has a non-empty stored key; a password login without
					// one accepts any host key.
					if(m_devid.getSSHAuthType() == 1 ||
							(m_devid.getPublicKey() != null && m_devid.getPublicKey().length() > 0))
					{
						// Compare the fingerprint of the key returned by the server
						// to the fingerprint of the public key from procurve - if they
						// match then accept it.
						
						String strFingerPrint = key.getFingerprint();
						String strPublicKeyFingerPrint = m_devid.getPublicKey();
						
						if(strPublicKeyFingerPrint != null)
						{
							Pattern currentPattern[] = new Pattern[1];
							// The server key's fingerprint is compiled as a pattern and searched
							// for anywhere in the stored string, so a stored value that contains
							// the fingerprint among other text is accepted; a null stored value
							// rejects the host.
							currentPattern[0] = Pattern.compile(strFingerPrint);
							Matcher matcher = currentPattern[0].matcher(strPublicKeyFingerPrint);
							if(matcher.find())
							{
								return true;
							}
							else
								return false;
						}
						else
							return false;
					}
					else
					{
						// A password login to a device whose public key is not known
						// cannot check the host key; it is accepted.
						trace( 5, "SCPTransfer: Host Key verification done");						
						return true;
					}
				}
					catch(SshException e)
					{
						// A failure reading the server key's fingerprint rejects the host instead
						// of propagating.
						trace( 5, "SCPTransfer: HostKey Verification Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
						return false;
					}
				}
			};
	}
	
	protected int sshPasswordLogin() throws CfgMgrException
	{
		int result = -1;
		
		try
		{
			System.out.println("sshPasswordLogin() :: before hostKeyVerification call");
			// m_hkv must exist before it is installed on the connector contexts below.
			hostKeyVerification();	
			System.out.println("sshPasswordLogin() :: after hostKeyVerification call");
			m_sshConnector = SshConnector.getInstance();	
			// Both protocol contexts get the same verifier; context 2 is the one cast to
			// Ssh2Context and told to prefer ssh-rsa host keys.
			m_sshConnector.getContext(1).setHostKeyVerification(m_hkv);
			m_sshConnector.getContext(2).setHostKeyVerification(m_hkv);
			((Ssh2Context)(m_sshConnector.getContext(2))).setPreferredPublicKey("ssh-rsa");

			int sshPort = m_devid.getSSHPort();
			// For example a stored port of 0 or -1 connects on 22, while 2222 is used as given.
			if(sshPort <= 0)
				sshPort = SCPTransfer.SSH_PORT;

			String strUsername = "";
			String strPassword = "";
 
			strUsername = m_devid.getMgrUsername();
			strPassword = m_devid.getMgrPassword();
			
			System.out.println("sshPasswordLogin() :: devid host address"+ m_devid.getAddress().getHostAddress());
			System.out.println("sshPasswordLogin() :: sshPort"+  sshPort);


			// up to three connect attempts, each after a 5 second pause
			int count=0;
			// Each attempt sleeps 5 seconds first, including the first one, so three failed
			// connects cost at least 15 seconds of sleep.
			while(count<3)
			{	
				System.out.println("connect attempt count--"+count);
				try{
					Thread.sleep(5000);
					}catch(Exception ex1){
				}				
				try{
					m_sshClient = m_sshConnector.connect(
							new SocketTransport(m_devid.getAddress().getHostAddress(), sshPort), strUsername);		

				}catch (Exception exp) {

                	exp.printStackTrace();
				
					// A failed connect only counts the attempt; break is reached only after a
					// connect returns without throwing.
					count=count+1;
				
					continue;
				}
				break;
			}
			// A null client after the loop means no attempt connected; code 26 matches the other
			// login failures.
			if(m_sshClient == null)
			{
				trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: no connection after 3 attempts" );
				throw new CfgMgrException("SSH connect to " + m_devid.getAddress().getHostAddress() + " failed", 26);
			}
				
			if ( m_sshClient instanceof Ssh1Client )
			{
				m_sshVersion = SCPTransfer.SSH_VERSION_1;
			}
			else
			{
				m_sshVersion = SCPTransfer.SSH_VERSION_2;
			}
			System.out.println("For SCPTransfer: Connected to host DONE");						
			trace( 5, "SCPTransfer: Connected to host");			
			
			PasswordAuthentication pwd = new PasswordAuthentication();
			int res = -1;
			
			// 1 means authentication is complete
			if(m_sshClient.isAuthenticated())
			{
				// A server that already treats the user as authenticated after connect skips the
				// password exchange.
				res = 1;
			}
			else
			{
				// An empty manager password is replaced with the literal dummy so that
				// authenticate is still called and yields a result code.
				if( strPassword.length() != 0 )
					pwd.setPassword(strPassword);
				else
					pwd.setPassword("dummy");  
				res = m_sshClient.authenticate(pwd);						
				System.out.println("For SCPTransfer: Authenticate to host DONE");
			}
							
			// Any result other than 1 is a failure; this exception carries no error code, unlike
			// the catch blocks below.
			if(res != 1)
			{
				// Throw Authentication Failure exception
				System.out.println("Failure to complete SSH channel, throwing exception ----");							
				throw new CfgMgrException("SSH Password Authentication Failure");
			}
			// Opened only after authentication; a ChannelOpenException here is mapped to code 26
			// like the other failures.
			m_sshSession = m_sshClient.openSessionChannel();						
		}							
		catch(SshException e)
		{
			trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		catch(ChannelOpenException e)
		{
			trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		catch(IOException e)
		{
			System.out.println("SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		result = 0;
		return result;
	}
	
	protected int sshPublicKeyLogin() throws CfgMgrException
	{
		int result = -1;
		
		try
		{
			m_sshConnector = SshConnector.getInstance();	
			hostKeyVerification();
			m_sshConnector.getContext(1).setHostKeyVerification(m_hkv);
			m_sshConnector.getContext(2).setHostKeyVerification(m_hkv);
	
			int sshPort = m_devid.getSSHPort();
			if(sshPort <= 0)
				sshPort = SCPTransfer.SSH_PORT;
			
			((Ssh2Context)(m_sshConnector.getContext(2))).setPreferredPublicKey("ssh-rsa");

			// A single connect attempt with no pause or retry, using getUsername rather than the
			// manager username of the password path.
			m_sshClient = m_sshConnector.connect(
																new SocketTransport(m_devid.getAddress().getHostAddress(), sshPort), 
																m_devid.getUsername());	
			// The key file follows the negotiated protocol: working folder plus
			// /config/procurveSSH1 for an SSH1 client, /config/procurveSSH2 otherwise.
			String strFilePath = JCoreFramework.getWorkingFolder()+"/config/procurveSSH2";
			
			if ( m_sshClient instanceof Ssh1Client )
			{
				m_sshVersion = SCPTransfer.SSH_VERSION_1;
				strFilePath = JCoreFramework.getWorkingFolder()+"/config/procurveSSH1";
				
			}
			else
			{
				m_sshVersion = SCPTransfer.SSH_VERSION_2;
				strFilePath = JCoreFramework.getWorkingFolder()+"/config/procurveSSH2";
			}			
			// The private key file paths are currently hardcoded.
			PublicKeyAuthentication pk = new PublicKeyAuthentication();
			SshPrivateKeyFile pkfile;
			// The stream is closed once parsing ends; a missing file surfaces as an IOException
			// and becomes code 26.
			try (FileInputStream keyIn = new FileInputStream(strFilePath)) {
				pkfile = SshPrivateKeyFileFactory.parse(keyIn);
			}
			// toKeyPair gets a null passphrase; an InvalidPassphraseException from it is mapped to
			// code 26 below.
			SshKeyPair pair = pkfile.toKeyPair(null);
			pk.setPrivateKey(pair.getPrivateKey());
			pk.setPublicKey(pair.getPublicKey());

			int res = -1;
			
			if(m_sshClient.isAuthenticated())
			{
				res = 1;
			}
			else
			{
				res = m_sshClient.authenticate(pk);
			}
							
			if(res != 1)
			{
				// Throw Authentication Failure exception
				throw new CfgMgrException("SSH PublicKey Authentication Failure");
			}		
			m_sshSession = m_sshClient.openSessionChannel();
			
		}
		catch(SshException e)
		{
			trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		catch(InvalidPassphraseException e)
		{
			trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		catch(ChannelOpenException e)
		{
			trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		catch(IOException e)
		{
			trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		result = 0;
		return result;
	}	

	public void transferTo(String localFileName, String remoteFileName) throws CfgMgrException
	{
		try
		{
				
			System.out.println("starting SCP file Transfer");
			
			System.out.println("localFileName-----"+localFileName+"remoteFileName--------"+remoteFileName);
			 
			// The worker performs an SCP get, copying remoteFileName from the device into
			// localFileName with the client made by loginToScp.
			MySCPGet m = new MySCPGet(localFileName,remoteFileName,m_ScpClient);
			m.start();
			// poll for the end of the copy every 10 seconds, up to 10 times
			int count=10;
			// The sleep comes before each check, so the copy gets about 100 seconds at most; a
			// finished thread breaks before the decrement. Example: done during the 3rd sleep
			// leaves count at 8, still alive after the 10th leaves 0.
			while(count>0){
				try {
					Thread.sleep(10000);
					if(!m.isAlive()){
						break;	
					}
				}
				catch (Exception e){
					e.printStackTrace();
					}
				count=count-1;
			}

			System.out.println("going to call interrupt--"+localFileName);				
			// The worker is interrupted in every case, which ends its get loop if it is still
			// running.
			m.interrupt();
			
			// A count of 0 means the thread was alive at the last check, reported as code 29 with
			// an empty message; a worker error is also code 29.
			if(count==0){	
				throw new CfgMgrException("",29);
			} 
			if(m.m_error != null){
				throw new CfgMgrException(m.m_error.getMessage(),29);
			}
			System.out.println("SCP-Get successful. Copied " + remoteFileName + " into " + localFileName);
				
		}
		catch(CfgMgrException ex)
		{
		  // CfgMgrException is passed on; any other exception is dropped and the method returns
		  // normally.
		  throw ex;		
		}
		catch(Exception ex)
		{
		}
	}	
	
	public void transferFrom(String localFileName, String remoteFileName) throws CfgMgrException
	{
		try
		{
			// The worker performs an SCP put, sending localFileName to remoteFileName on the
			// device.
			MySCPSet m=new MySCPSet(localFileName, remoteFileName,m_ScpClient);
				
			m.start();	
				try {
					// Waits up to 50 seconds; an interrupt of the calling thread during join is
					// ignored and falls through to the checks.
					m.join(50000);
				}catch (Exception e){
					
				}
			m.interrupt();
			// Still alive after the wait counts as a timeout, code 29, before any worker error is
			// looked at.
			if(m.isAlive()){
				throw new CfgMgrException("",29);
			}
			if(m.m_error != null){
				throw new CfgMgrException(m.m_error.getMessage(),29);
			}
			
			System.out.println("SCP-Put successful. Updated " + remoteFileName);
			
		}
		catch(CfgMgrException ex)
		{
		  throw ex;		
		}
		catch(Exception ex)
		{
			
		}
		
	}
	
	/**
	 * Worker for transferTo that repeats the get until the local file exists and is non-empty, or
	 * until interrupted; a channel or SSH failure ends it and is left in m_error.
	 */
	class MySCPGet extends Thread {
		
			ScpClient m_scpClient = null;
			String localFile = null ;	
			String remoteFile = null ;
			/**
			 * Set only by run on failure; read by the caller once the thread has stopped or the
			 * wait has expired.
			 */
			Exception m_error = null;
		
			public MySCPGet(String v_localFile, String v_remoteFile, ScpClient v_scpClient)
			{
				localFile = v_localFile;
				remoteFile = v_remoteFile;
				m_scpClient = v_scpClient;
			}

			public synchronized void run()
			{
				
				try {
					// interrupted() is the static Thread method, so it tests and clears the
					// worker's own interrupt flag; the interrupt from transferTo is seen at the
					// next pass.
					while(!this.interrupted()){
						boolean recursive = false;		
						m_scpClient.get(localFile, remoteFile, recursive);
						
						try {
							
							File f=new File(localFile);	
							// An absent or zero-length file after a get leads straight to another
							// get, with no pause between passes.
							if(f.exists()&&f.length()>0){
								break;
							}
						}
						catch (Exception e){
							e.printStackTrace();
							}
					}			
					
				} catch (ChannelOpenException e) {
						e.printStackTrace();
						m_error = e;
					
				} catch (SshException e) {
					e.printStackTrace();
					m_error = e;
				}
			}

		}
		
		
		/**
		 * Worker for transferFrom that makes one put with no retry and stores a channel or SSH
		 * failure in m_error.
		 */
		class MySCPSet extends java.lang.Thread{
			
			ScpClient m_scpClient = null;
			String localFile = null ;	
			String remoteFile = null ;
			Exception m_error = null;
		
			public MySCPSet(String v_localFile, String v_remoteFile, ScpClient v_scpClient)
			{
				localFile = v_localFile;
				remoteFile = v_remoteFile;
				m_scpClient = v_scpClient;
			}

			public void run()
			{
				
				try {
					boolean recursive = false;		
					m_scpClient.put(localFile, remoteFile, recursive);
					
				} catch (ChannelOpenException e) {
					m_error = e;
				} catch (SshException e) {
					m_error = e;
				}
			}

		}
	
	
}
