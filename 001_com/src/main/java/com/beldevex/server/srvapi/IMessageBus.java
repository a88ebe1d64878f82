package com.beldevex.server.srvapi;

/**
 * Publishes messages to the handlers: methods marked with
 * {@link com.beldevex.messagebus.MessageHandler} whose single parameter accepts the message.
 */
public interface IMessageBus {

	void publish(Object msg);
}
