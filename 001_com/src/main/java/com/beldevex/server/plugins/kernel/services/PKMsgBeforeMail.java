/*
 * Message-bus event that holds a reference to a mail just before Mailer tries to send it.
 */
package com.beldevex.server.plugins.kernel.services;

public class PKMsgBeforeMail {
    private final Mailer.UTF8SimpleMessage m_message;

    public PKMsgBeforeMail(Mailer.UTF8SimpleMessage message) {
        m_message = message;
    }
    
    public Mailer.UTF8SimpleMessage getMessage() {
        return m_message;
    }

}
