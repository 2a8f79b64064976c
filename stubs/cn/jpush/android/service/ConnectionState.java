// Stand-in for the JPush SDK's ConnectionState (cn.jpush.android.service): whether the network is up.
package cn.jpush.android.service;

public class ConnectionState {

    public static boolean connected = false;
}
