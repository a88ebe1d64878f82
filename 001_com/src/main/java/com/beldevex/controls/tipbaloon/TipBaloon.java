/*
 * Shows a popup that holds an icon, an HTML message, an optional "do not show" checkbox and an
 * HTML hint, and fades it in and out with timers. show() starts m_hideTimer, which raises
 * m_tranparency up to 90. With autohide, m_delayTimer then waits DLGDELAY and calls beginhide(),
 * which runs m_hidingTimer down to 0 and calls hide(). A mouse-up starts a faster fade-out. The
 * checkbox state is stored per id, and show() skips display when the stored flag is "1".
 */
package com.beldevex.controls.tipbaloon;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.storage.client.Storage;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

import java.util.Date;

public class TipBaloon extends PopupPanel  {

    private static int DLGHEIGHT = 90;
    private static int DLGWIDTH = 250;
    
    private static int DLGDELAY = 5000;// 5 s
    
    /**
     * Keys are this prefix, an underscore and m_dnsa_id, so id 3 uses key dnsa_3; the writer and
     * the reader must build the same key.
     */
    private static String DNSA_PREFIX = "dnsa";// dont show again

    /**
     * Opacity in percent, shared by the fade-in and fade-out timers; fade-in stops at 90 and
     * fade-out at 0.
     */
    private int m_tranparency;
    
    private boolean m_autohide;
    
    /**
     * 0 means no checkbox is shown and the stored flag is never read.
     */
    private int m_dnsa_id = 0;
    
    TipBaloonHideHandler m_onHide;
    
    /**
     * Writes the level to the IE filter as a percent and to the other opacity properties as a
     * fraction, so 90 becomes alpha(opacity=90) and 0.9.
     */
    private void setTransparency(int value) {
        getElement().getStyle().setProperty("filter", "alpha(opacity="
                + String.valueOf(value) + ")");

        getElement().getStyle().setProperty("opacity",
                String.valueOf(value / 100.0));
        getElement().getStyle().setProperty("MozOpacity",
                String.valueOf(value / 100.0));
        getElement().getStyle().setProperty("khtmlOpacity",
                String.valueOf(value / 100.0));
    }
	
    public TipBaloon(String message, String wndHideMessage, Image icon) {
    	this(message, wndHideMessage, icon, true);
    }

    public TipBaloon(String message, String wndHideMessage, Image icon, boolean autohide) {
    	this(message, wndHideMessage, icon, autohide, DLGWIDTH);
    }
    
    public TipBaloon(String message, String wndHideMessage, Image icon, boolean autohide, int width) {
    	this(message, wndHideMessage, icon, autohide, width, 0, null);
    }
    
    public TipBaloon(String message, String wndHideMessage, Image icon, boolean autohide, int width,
    		int dnsa_id, final String dnsa_title) {
    	this(message, wndHideMessage, icon, autohide, width, dnsa_id, dnsa_title, null);
    }
    
    public TipBaloon(String message, String wndHideMessage, Image icon, boolean autohide, int width,
    		int dnsa_id, final String dnsa_title, TipBaloonHideHandler onHide) {
    	// The popup does not close itself on outside clicks; it is modal only when autohide is
    	// off.
    	super(false, !autohide);
    	
    	m_autohide = autohide;
    	m_dnsa_id = dnsa_id;
    	m_onHide = onHide;
    	
    	setStyleName("cc-TipBaloon-pnl");
        
        VerticalPanel vp = new VerticalPanel();
        vp.setSpacing(2);
        vp.setStyleName("pk-smallSp");
        
        HorizontalPanel p = new HorizontalPanel();
        p.setSpacing(12);
        p.setStyleName("pk-bigSp");
        p.addStyleName("pk-hForm");
        
        p.setWidth(getPxValue(width));
        p.setHeight(getPxValue(DLGHEIGHT));
        
        p.add(icon);
        p.setCellWidth(icon, "40px");
        p.setCellVerticalAlignment(icon, HasVerticalAlignment.ALIGN_TOP);
        p.setCellHorizontalAlignment(icon, HasHorizontalAlignment.ALIGN_CENTER);
        
        HTML msg = new HTML(message);
        msg.setStyleName("cc-TipBaloon-txt");
        p.add(msg);
        
        // horizontal panel created
        
        setWidth(getPxValue(width));
        
        setHeight(getPxValue(DLGHEIGHT));
        
        // vertical          
        
        vp.add(p);
        
        if (m_dnsa_id != 0) {
        	final CheckBox dnsa = new CheckBox(dnsa_title);
        	vp.add(dnsa);
        	dnsa.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					final String key = DNSA_PREFIX + "_" + m_dnsa_id;
					final String value = dnsa.getValue() ? "1" : "0";
					// Local storage is used when supported, otherwise a cookie;
					// isHiddenByDontShowFlag() reads in the same order.
					Storage store = Storage.getLocalStorageIfSupported();
					if (store != null) {
						store.setItem(key, value);
					} else {
						// 100 days in milliseconds, 8,640,000,000, which needs the long arithmetic
						// that 1000L forces.
						long delta = 1000L * 60L * 60L * 24L * 100L;
						Cookies.setCookie(key, value, new Date(System.currentTimeMillis()+delta));
					}
				}
			});
        	
        	vp.setCellHorizontalAlignment(dnsa, HasHorizontalAlignment.ALIGN_CENTER);
        }
        
        HTML hint = new HTML(wndHideMessage);
        hint.setStyleName("cc-TipBaloon-hint");
        vp.add(hint);
        
        vp.setCellHorizontalAlignment(hint, HasHorizontalAlignment.ALIGN_CENTER);
        
        // Vertical panel created
        
        setWidget(vp);
    }
    
    private String getPxValue(int val) {
    	return val + "px";
    }
    
    public boolean isHiddenByDontShowFlag() {    	
    	if (m_dnsa_id != 0) {
    		Storage store = null;
    		final String key = DNSA_PREFIX + "_" + m_dnsa_id;
    		String value = null;
    		
    		store = Storage.getLocalStorageIfSupported();
    		if (store != null) {
    			value = store.getItem(key);
    		} else {
    			value = Cookies.getCookie(key);
    		}
    		
    		// Only a stored "1" hides the popup; "0" or a missing key lets it show.
    		if ("1".equals(value)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    @Override
    public void show() {
        m_tranparency = 0;
        // Checked before anything is shown, so a flagged tip never appears and no timers start.
        if (isHiddenByDontShowFlag()) return;
        setTransparency(m_tranparency);
        
        super.show();
        // Kept invisible while center() moves it, so it does not appear first at its previous
        // position.
        setVisible(false);
        center();
        setVisible(true);
        
        m_hideTimer.cancel();
        m_delayTimer.cancel();
        m_hideTimer.scheduleRepeating(20);
        // Without sinking mouse events, onBrowserEvent would not receive the mouse-up that
        // dismisses the tip.
        sinkEvents(Event.MOUSEEVENTS);
    }
    
    @Override
    public void hide() {
    	m_hideTimer.cancel();
    	// Both fades and the pending delay are cancelled so no later tick changes opacity or calls hide() again.
    	m_hidingTimer.cancel();
    	m_delayTimer.cancel();
    	super.hide();
    	if (m_onHide != null) {
    		m_onHide.onHide();
    	}
    }

    /**
     * Pending pause between the end of the fade-in and the automatic fade-out.
     */
    Timer m_delayTimer = new Timer() {
        @Override
        public void run() {
            beginhide();
        }
    };

    /**
     * Fade-in, started by show(): nine ticks of 20 ms take the level from 0 to 90, about 180 ms.
     * The exact ==90 test relies on show() resetting the level to 0.
     */
    Timer m_hideTimer = new Timer() {
        @Override
        public void run() {
            m_tranparency+=10;
            setTransparency(m_tranparency);
            if(m_tranparency==90) {
            	if (m_autohide) {
	                m_delayTimer.schedule(DLGDELAY);
            	}
                cancel();
			}
        }
    };
    /**
     * Per-tick decrease for m_hidingTimer, set by beginhide before the timer is scheduled.
     */
    private int step=0;
    
    Timer m_hidingTimer = new Timer() {
        @Override
        public void run() {
            m_tranparency-=step;
            // Clamping lets steps that do not divide the level still reach exactly 0, which the
            // ==0 test needs in order to stop.
            if (m_tranparency<0) 
                m_tranparency = 0;
            setTransparency(m_tranparency);
            if(m_tranparency==0) {
                cancel();
                hide();
            }
        }
    };
    /**
     * Same sequence as show() but at a fixed position; it does not consult
     * isHiddenByDontShowFlag().
     */
    public void show(int x, int y) {
        m_tranparency = 0;
        setTransparency(m_tranparency);
        
        super.show();
        setVisible(false);
        setPopupPosition(x,y);
        setVisible(true);
        
        m_hideTimer.cancel();
        m_delayTimer.cancel();
        m_hideTimer.scheduleRepeating(20);
        sinkEvents(Event.MOUSEEVENTS);
    }
    @Override
    public void onBrowserEvent(Event event) {
        if (DOM.eventGetType(event) == Event.ONMOUSEUP) {
            // Fast fade on click: step 10 every 5 ms takes 90 to 0 in nine ticks, about 45 ms.
            beginhide(5,10);
        }
        super.onBrowserEvent(event);
    } 
    public void beginhide () {
        // Default slow fade: step 5 every 50 ms takes 90 down to 0 in 18 ticks, about 900 ms.
        beginhide(50,5);
    }
    public void beginhide (int delay, int step) {
        this.step = step;
        // Cancelling first means a repeated call, such as a mouse-up during the automatic fade,
        // restarts with the new delay and step.
        m_hidingTimer.cancel();
        m_hidingTimer.scheduleRepeating(delay);
    }
}
