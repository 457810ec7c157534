/*
 * Holds one shared Socket.IO client, built at class load for the address that AppConfig.chatServer
 * gives.
 */
package com.ralveto.it.gjzxApp.util;

import java.net.URI;

import io.socket.client.IO;
import io.socket.client.Socket;

import unnamed.AppConfig;

/** Holds the chat socket. MainService replaces it with a connected one for the logged-in user. */
public class SocketManager {
    public static Socket socket = IO.socket(URI.create(AppConfig.chatServer()));
}
