/*
 * Port and password for the FTP server, with defaults of 2221 and an empty password.
 */
package net.galletor.rmp.ftp;

public class FtpSettings {
	public int port = 2221;
	public String password = "";
}
