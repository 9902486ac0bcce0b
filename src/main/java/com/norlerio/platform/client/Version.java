/*
 * Holds the client's build identity as public static strings: revision, release and minor numbers,
 * and a descriptive identifier line.
 */
package com.norlerio.platform.client;

public class Version {
	public static String revision = "11";
	public static String release = "0";
	public static String minor = "1";
	public static String identifier = "Penry/0 Development Build (Revision: 11  Build Date: 2010-09-01T18:13:55+0100 Build User: builduser Build OS: Linux 2.6.32-24-generic-pae)";
}
