/*
 * Serves the one fixed FTP account to the FTP server: lookups by name succeed only for USER_NAME,
 * and the list of names holds just that one. The constructor builds the user once with write
 * permission and no login or rate limits, and authenticate checks name and saved password against
 * it. Delete and save change nothing, so the account stays as built.
 */
package net.galletor.rmp.ftp;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The one FTP user "admin", with the saved password (empty means any password is taken), the
 * given home and maxIdleTime as its idle limit in seconds (0 means no limit).
 */
public class FtpUserManager implements UserManager {
	/**
	 * The only name that doesExist, isAdmin and getUserByName accept.
	 */
	public static final String USER_NAME = "admin";

	private BaseUser user = new BaseUser();

	public FtpUserManager(String homePath, String password, int maxIdleTime) {
		List<Authority> authorities = new ArrayList<Authority>();
		authorities.add(new WritePermission());
		// In Apache FtpServer a limit of 0 means no limit on concurrent logins, overall or per
		// address.
		authorities.add(new ConcurrentLoginPermission(0, 0));
		// Zero upload and download rates likewise mean no transfer rate limit.
		authorities.add(new TransferRatePermission(0, 0));
		user.setName(USER_NAME);
		// A null password is stored as "", which authenticate treats as no password set.
		user.setPassword(password == null ? "" : password);
		user.setHomeDirectory(homePath);
		user.setMaxIdleTime(maxIdleTime);
		user.setEnabled(true);
		user.setAuthorities(authorities);
	}

	public User getUserByName(String name) {
		// Any other name, including null, gives null.
		return doesExist(name) ? user : null;
	}

	public String[] getAllUserNames() {
		return new String[] { USER_NAME };
	}

	/**
	 * The single user cannot be deleted.
	 */
	public void delete(String name) {
	}

	/**
	 * Changes to the user are not kept; the constructor's values stay.
	 */
	public void save(User u) {
	}

	public boolean doesExist(String name) {
		return USER_NAME.equals(name);
	}

	public User authenticate(Authentication auth) throws AuthenticationFailedException {
		// Other authentication kinds, such as anonymous, fall through to the failure below.
		if (auth instanceof UsernamePasswordAuthentication) {
			UsernamePasswordAuthentication upa = (UsernamePasswordAuthentication) auth;
			String password = user.getPassword();
			// Both the name and the password must pass: "admin" with the saved password, or
			// "admin" with any password when the saved one is empty.
			if (doesExist(upa.getUsername())
					&& (password.length() == 0 || password.equals(upa.getPassword()))) {
				return user;
			}
		}
		// Raised for a wrong name, a wrong password or an unsupported authentication kind.
		throw new AuthenticationFailedException("Authentication failed");
	}

	public String getAdminName() {
		return USER_NAME;
	}

	public boolean isAdmin(String name) {
		return USER_NAME.equals(name);
	}
}
