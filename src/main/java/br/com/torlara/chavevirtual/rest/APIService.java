/*
 * Retrofit endpoints for server discovery, fetching a virtual key's details and opening a door.
 */
package br.com.torlara.chavevirtual.rest;

import br.com.torlara.chavevirtual.rest.data.ServersRsp;
import br.com.torlara.chavevirtual.rest.data.VirtualKeysRsp;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Url;

@SuppressWarnings("unused")
public interface APIService {

    @GET
    Call<ServersRsp> getServersOnline(final @Url String url);

    @GET(API.API_VIRTUAL_KEY)
    Call<VirtualKeysRsp> getVirtualKey(final @Path(API.PATH_KEY) String key, final @Query("IMEI") String imei);

    /**
     * The body is Void, so only the status matters. For example, key "abc", server 3 and door 7
     * give PUT virtual-key/abc/servers/3/doors/7/open.
     */
    @PUT(API.API_VK_OPEN_DOOR)
    Call<Void> openDoorUser(final @Path(API.PATH_KEY) String key, final @Path(API.PATH_SERVER_ID) int serverId, final @Path(API.PATH_DOOR_ID) int doorId);

}
