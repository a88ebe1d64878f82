package com.beldevex.services.admin2.client.wizard;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.beldevex.services.admin2.client.settingswizard.ErrorWizardPage;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple implementation of wizard functionallity
 * It has following features:
 * 1. Auto validation. There are 2 modes: synchronous and asynchronous
 *    check WizardPage for details.
 * 2. "Busy" dialog is shown automatically during asynchornous validation
 * 3. In case of server error during the validation an automatically generated
 *    error page is shown
 */
public class WizardForm extends Composite {
	private NextButton m_nextBtn;
	private PrevButton m_prevBtn;
	private List<WizardPage> m_pages = new ArrayList<WizardPage>();
	private SimplePanel m_content = new SimplePanel();
	private ScrollPanel m_scroll = new ScrollPanel();
	/**
	 * -1 means no page is shown yet. onLoad shows page 0 when the form is attached.
	 */
	private int m_pageIndex = -1;
	private WizardEventsListener m_listener; 
	
	public ScrollPanel getScroll() {
		return m_scroll;
	}
	
	/**
	 * Get "Next" button
	 */
	public NextButton getButton() {
		return m_nextBtn;
	}
	
	/**
	 * Set "Next" button.
	 */
	public void setNextButton(NextButton nextBtn) {
		m_nextBtn = nextBtn;
		m_nextBtn.setWizard(this);
	}
	
	/**
	 * Set "Prev" button.
	 * It stays hidden until a page that shows it is activated.
	 */
	public void setPrevButton(PrevButton prevBtn) {
		m_prevBtn = prevBtn;
		m_prevBtn.setWizard(this);
		m_prevBtn.setVisible(false);
	}
	
	/**
	 * onLoad runs on every attach, so re-attaching the form returns it to page 0. A form with no
	 * pages stays empty.
	 */
	@Override
	protected void onLoad() {
		super.onLoad();
		
		if (m_pages.size() > 0) {
			setActivePage(0);
		}
	}
	
	public WizardForm() {
		m_content.setStyleName("contentbox");
		m_scroll.setWidget(m_content);
		m_scroll.setStyleName("scrollpnl");
		initWidget(m_scroll);
	}
	
	/**
	 * Activate wizard page for given index
	 */
	public void setActivePage(int pageIndex) {
		// Out-of-range indexes are ignored and leave the current page as it is.
		if (pageIndex > -1 && pageIndex < m_pages.size()) {
			m_content.setWidget(m_pages.get(pageIndex));
			m_pageIndex = pageIndex;
			
			if (m_nextBtn != null) {
				// Next is disabled only on the last page. With 3 pages it is enabled on indexes 0
				// and 1.
				m_nextBtn.setEnabled(pageIndex < m_pages.size() - 1);
			}
			
			if (m_prevBtn != null) {
				m_prevBtn.setVisible(m_pages.get(pageIndex).isPrevVisible());
			}
			
			if (m_listener != null) {
				m_listener.pageActivated(m_pages.get(pageIndex));
			}
		}
	}
	
	/**
	 * Add page to wizard
	 */
	public void addWizardPage(WizardPage page) {
		page.setWizardForm(this);
		m_pages.add(page);
	}
	
	/**
	 * Override this function to implement dynamic skipping of some wizard pages
	 */
	protected boolean shouldSkipPage(WizardPage page) {
		return false;
	}
	
	/**
	 * Go to previous page
	 */
	public void prev() {
		// Does nothing on the first page or before any page is shown.
		if (m_pageIndex > 0) {
			setActivePage(getPrevPageNum());
		}
	}
	
	/**
	 * Steps forward past pages rejected by shouldSkipPage. If every later page is skipped, the
	 * last index is returned anyway. Example: at 1 of 0..3, skipping 2 and 3 gives 3.
	 */
	private int getNextPageNum() {
		int index = m_pageIndex;
		
		while (index < m_pages.size() - 1) {
			index++;
			if (!shouldSkipPage(m_pages.get(index))) {
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Steps back in the same way. If every earlier page is skipped, the result is 0.
	 */
	private int getPrevPageNum() {
		int index = m_pageIndex;
		
		while (index > 0) {
			index--;
			if (!shouldSkipPage(m_pages.get(index))) {
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Go to next wizard page.
	 * Automatically performs the validation.
	 * If the validation succeeded, the next page
	 * will be shown.
	 * If the validation failed, the user will remain
	 * on the same page.
	 */
	public void next() {
		// Does nothing on the last page or while no page is shown.
		if (m_pageIndex > -1 && m_pageIndex < m_pages.size() - 1) {
			WizardPage page = m_pages.get(m_pageIndex);
			if (page.getValidationType() == WizardPage.ValidationType.SYNC) {
				if (page.checkValid()) {
					setActivePage(getNextPageNum());
				}
			} else {
				// The asynchronous path replaces the page with a progress panel and disables both
				// buttons until the callback fires. It requires a Next button to have been set.
				final ProgressPanel m_progressPanel = new ProgressPanel(page.getAsyncProgressMessage());
				final AsyncValidationCallback callback = new AsyncValidationCallback() {
					@Override
					public void onValidated(boolean valid) {
						m_nextBtn.setEnabled(true);
						if (m_prevBtn != null) {
							m_prevBtn.setEnabled(true);
						}
						if (valid) {
							setActivePage(getNextPageNum());
						} else {
							// A failed validation shows the current page again, because the
							// progress panel replaced it.
							setActivePage(m_pageIndex);
						}
					}
					
					@Override
					public void onError(Throwable e) {
						// Buttons are not re-enabled here. Each error appends a new page at the
						// end, so Next stays disabled on it.
						ErrorWizardPage page = new ErrorWizardPage();
						page.setError(e);
						addWizardPage(page);
						setActivePage(page);
					}
				};
				m_content.setWidget(m_progressPanel);
				m_nextBtn.setEnabled(false);
				if (m_prevBtn != null) {
					m_prevBtn.setEnabled(false);
				}
				page.beginAsyncValidation(callback);
			}
		}
	}
	
	/**
	 * A page not in the list sets the index to -1. After that, next and prev do nothing until a
	 * page is activated by index.
	 */
	public void setActivePage(WizardPage page) {
		m_pageIndex = m_pages.indexOf(page);
		if (m_pageIndex > -1) setActivePage(m_pageIndex);
	}
	
	public WizardEventsListener getListener() {
		return m_listener;
	}

	public void setListener(WizardEventsListener m_listener) {
		this.m_listener = m_listener;
	}
}
