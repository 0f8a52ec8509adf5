/*
 * Empty router service subclass that AppLinkReceiver names as its local router.
 */
package com.valrivex.applink;

public class SdlRouterService extends com.velrario.transport.SdlRouterService {
}
