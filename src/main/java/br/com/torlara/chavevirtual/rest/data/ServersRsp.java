/*
 * Gson target for getServersOnline: a host, its port and an SSL flag.
 */
package br.com.torlara.chavevirtual.rest.data;

@SuppressWarnings("unused")
public class ServersRsp {

    public String host;

    public int port;

    public boolean ssl;

}
