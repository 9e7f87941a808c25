package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.nmtftp.NmTftpClient;
import com.hp.nis.nmtftp.NmTftpException;

import java.net.SocketException;
import java.net.UnknownHostException;

/*
 Class: TFTPTransfer
 */
public class TFTPTransfer extends AbstractFileTransfer
{

	// A tftp client
	protected NmTftpClient m_tftpClient = null;
	/**
	 * The host address is resolved once in the constructor and reused for every transfer.
	 */
	protected String mRemoteAddress = null;

	/*
	 Constructor for TFTPTransfer
	 */

	public TFTPTransfer(DevID devId) throws SocketException, UnknownHostException
	{
		try{
			m_tftpClient = new NmTftpClient();
			m_devID = devId;
			mRemoteAddress = devId.getAddress().getHostAddress();
		} 
		catch (SocketException e)
		{throw e;}
		catch (UnknownHostException e)
		{throw e;}
		
	}

	/*
	 loginToScp()
	 */
	public int loginToScp() throws CfgMgrException
	{
		//Left empty as TFTP dont need any login activity
		return 0;
	}

	/*
	 logoutFromScp()
	 */
	public int logoutFromScp() throws CfgMgrException
	{
		//Left empty as TFTP dont need any logout activity
		return 0;
	}

	/*
	 transferTo()
	 */
	public void transferTo(String localFileName, String remoteFileName) throws CfgMgrException
	{
		// Polls every 500 ms for at most 120 checks, about 60 seconds. Code 4 ends the wait and
		// code 5 throws code 16 with the library's text. A library exception becomes a
		// CfgMgrException without a code.
		try
		{
			m_tftpClient.startTransfer(0, mRemoteAddress, remoteFileName, localFileName);
				
			// check if we have finished the configuration upload
			// wait (hopefully) until the transfer is ok.
			// status code 4 means completed, 5 means failed
			int tries = 120;
			while (0 < tries--) {
				if ( 4 == m_tftpClient.getTransferStatus().getCode() ) {
					trace( 5, "TFTPTransfer: getSwConfig: upload completed " + m_devID.toString() );
					break;
				} else if ( 5 == m_tftpClient.getTransferStatus().getCode() ) {
					trace( 5, "TFTPTransfer: getSwConfig: upload failed " + m_devID.toString() );
					throw new CfgMgrException( "Transferring tftp file: tftp Failure: Failure = " +
						m_tftpClient.getTransferStatus().getLongText(), 16 );
				}
				// wait a bit for the download to complete.
				try { Thread.sleep( 500 ); } catch (Exception e) {}
			}
			// The post-decrement leaves tries at -1 only when all 120 checks passed with no
			// result. A break on the last check leaves it at 0, which is not a timeout.
			if ( tries < 0 ) {
				// no success probably a timeout
				trace( 5, "TFTPTransfer: getSwConfig: upload timeout " + m_devID.toString() );
				throw new CfgMgrException( "Transferring tftp file: tftp Failure: tftp Timeout", 16 );
			}
		}
		catch (NmTftpException e)
		{
			throw new CfgMgrException("Transfer Failed");
		}
		finally
		{
			// The client is closed after each transfer, whether it succeeded, failed or timed out.
			if(m_tftpClient!=null)
			{
				m_tftpClient.close();
			}
		}
	}

	/*
	 transferFrom()
	 */
	public void transferFrom(String localFileName, String remoteFileName) throws CfgMgrException
	{
		// Same polling and error handling as transferTo; only the first argument to startTransfer
		// differs.
		try
		{
			m_tftpClient.startTransfer(1, mRemoteAddress, remoteFileName, localFileName);
				
			// check if we have finished the configuration upload
			// wait (hopefully) until the transfer is ok.
			// status code 4 means completed, 5 means failed
			int tries = 120;
			while (0 < tries--) {
				if ( 4 == m_tftpClient.getTransferStatus().getCode() ) {
					trace( 5, "TFTPTransfer: getSwConfig: upload completed " + m_devID.toString() );
					break;
				} else if ( 5 == m_tftpClient.getTransferStatus().getCode() ) {
					trace( 5, "TFTPTransfer: getSwConfig: upload failed " + m_devID.toString() );
					throw new CfgMgrException( "Transferring tftp file: tftp Failure: Failure = " +
						m_tftpClient.getTransferStatus().getLongText(), 16 );
				}
				// wait a bit for the download to complete.
				try { Thread.sleep( 500 ); } catch (Exception e) {}
			}
			// As in transferTo, -1 here means all 120 checks ran out.
			if ( tries < 0 ) {
				// no success probably a timeout
				trace( 5, "TFTPTransfer: getSwConfig: upload timeout " + m_devID.toString() );
				throw new CfgMgrException( "Transferring tftp file: tftp Failure: tftp Timeout", 16 );
			}
		}
		catch (NmTftpException e)
		{
			throw new CfgMgrException("Transfer Failed");
		}
		finally
		{
			if(m_tftpClient!=null)
			{
				m_tftpClient.close();
			}
		}
		
	}	
}
