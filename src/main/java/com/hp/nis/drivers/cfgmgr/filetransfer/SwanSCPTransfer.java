/*
 * Reuses the SCP transfers and logout it inherits but replaces both login methods, and adds a
 * readiness check. The password login picks operator credentials over manager ones and connects
 * once without pausing or retrying. Both logins stop after authentication without opening a
 * session channel, so logout finds no new session to close. isReadyToTransfer lets a caller learn
 * before login whether the device is in SSH CLI mode and has a manager password.
 */
package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh1.Ssh1Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.FileInputStream;
import java.io.IOException;

/*
 Class: SwanSCPTransfer
 */
public class SwanSCPTransfer extends SCPTransfer
{
	public SwanSCPTransfer(DevID devId) throws CfgMgrException
	{
		super(devId);
	}
	
	protected int sshPasswordLogin() throws CfgMgrException
	{
		int result = -1;
		
		try
		{
			// The verifier is built before the connector is fetched here, the reverse of the key
			// login; either order works as long as m_hkv is ready before it is installed.
			hostKeyVerification();	
			
			m_sshConnector = SshConnector.getInstance();	
			m_sshConnector.getContext(1).setHostKeyVerification(m_hkv);
			m_sshConnector.getContext(2).setHostKeyVerification(m_hkv);
			((Ssh2Context)(m_sshConnector.getContext(2))).setPreferredPublicKey("ssh-rsa");

			int sshPort = m_devid.getSSHPort();
			if(sshPort <= 0)
				sshPort = SCPTransfer.SSH_PORT;

			String strUsername = "";
			String strPassword = "";
			// Use the manager credentials when no operator credentials are set
			if(m_devid.getOpUsername().length() == 0 && m_devid.getOpPassword().length() == 0)
			{
				// Manager credentials apply only when both operator fields are empty.
				strUsername = m_devid.getMgrUsername();
				strPassword = m_devid.getMgrPassword();
			}
			else
			{
				// If either operator field is set, both come from the operator side; for example
				// operator username op with an empty password connects as op and authenticates
				// with dummy.
				strUsername = m_devid.getOpUsername();
				strPassword = m_devid.getOpPassword();				
			}
			// One connect attempt, with none of the 5 second pauses or retries of the inherited
			// password login; a failure leaves as code 26 through the handlers below.
			m_sshClient = m_sshConnector.connect(
																new SocketTransport(m_devid.getAddress().getHostAddress(), sshPort), 
																strUsername);	
			if ( m_sshClient instanceof Ssh1Client )
			{
				m_sshVersion = SCPTransfer.SSH_VERSION_1;
			}
			else
			{
				m_sshVersion = SCPTransfer.SSH_VERSION_2;
			}			
			trace( 5, "SCPTransfer: Connected to host");
			
			PasswordAuthentication pwd = new PasswordAuthentication();
			
			int res = -1;
			
			// 1 means authentication is complete
			if(m_sshClient.isAuthenticated())
				res = 1;
			else
			{
				if( strPassword.length() != 0 )
					pwd.setPassword(strPassword);
				else
					pwd.setPassword("dummy");  
				res = m_sshClient.authenticate(pwd);						
			}
							
			// Authentication is the last step; no session channel is opened, so m_sshSession is
			// left unchanged.
			if(res != 1)
			{
				// Throw Authentication Failure exception
				throw new CfgMgrException("SSH Password Authentication Failure");
			}								
		}							
		catch(SshException e)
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

			// Same key-file selection and null passphrase as the inherited key login, again ending
			// without a session channel.
			m_sshClient = m_sshConnector.connect(
																new SocketTransport(m_devid.getAddress().getHostAddress(), sshPort), 
																m_devid.getUsername());	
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
			try (FileInputStream keyIn = new FileInputStream(strFilePath)) {
				pkfile = SshPrivateKeyFileFactory.parse(keyIn);
			}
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
		catch(IOException e)
		{
			trace( 5, "SCPTransfer: Login Failed: " + m_devid.toString() + " Exception: " + e.getMessage() );
			throw new CfgMgrException(e.getMessage(), 26);
		}
		result = 0;
		return result;
	}	

	// Returns success, or a specific error status 
	public int isReadyToTransfer(DevID devId) throws CfgMgrException
	{
		int result = SCP_READY;
		
		// Mode is checked first, so a device outside SSH CLI mode reports
		// SSH_NOT_PREFERRED_CLI_MODE even with a password set; inside it, a null or empty manager
		// password gives MANAGER_ACCESS_NOT_PRESENT even when operator credentials exist.
		if(devId.isManagementCliModeSSH())
		{
			if(devId.getMgrPassword() == null || devId.getMgrPassword().length() <= 0)
				return MANAGER_ACCESS_NOT_PRESENT;
		}
		else
		{
			return SSH_NOT_PREFERRED_CLI_MODE;
		}
		
		return result;
	}
}
