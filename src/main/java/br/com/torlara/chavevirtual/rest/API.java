/*
 * Shared constants for building requests: the default base URL, relative endpoint templates and
 * the Content-Type header.
 */
package br.com.torlara.chavevirtual.rest;

@SuppressWarnings("unused")
public interface API {

    // SERVER
    String PATH_API = "/api/";
    String MOBILE_SEVENTH_API = "https://portal.vendor.example/api/situator/hosts/";

    // VIRTUAL KEYS
    String PATH_KEY = "key";
    String API_VIRTUAL_KEY = "virtual-key/{" + API.PATH_KEY + "}";

    String PATH_SERVER_ID = "serverId";
    String PATH_DOOR_ID = "doorId";
    String API_VK_OPEN_DOOR = "virtual-key/{" + API.PATH_KEY + "}/servers/{" + API.PATH_SERVER_ID + "}/doors/{" + API.PATH_DOOR_ID + "}/open";

    // HEADER
    String HEADER_CONTENT_TYPE = "Content-Type";
    String HEADER_CONTENT_TYPE_VALUE = "application/json";

}
