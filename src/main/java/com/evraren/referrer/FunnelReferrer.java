/*
 * Holds the five UTM campaign values and joins the non-null ones into a query string.
 */
package com.evraren.referrer;

public class FunnelReferrer {
	private String mUtmSource = null;
	private String mUtmCampaign = null;
	private String mUtmMedium = null;
	private String mUtmTerm = null;
	private String mUtmContent = null;

	public FunnelReferrer(String utmSource){
		mUtmSource =utmSource;
	}

	/**
	 * The arguments come in a different order from the getUrl output; campaign is the last
	 * parameter.
	 */
	public FunnelReferrer(String utmSource, String utmMedium, String utmTerm, String utmContent, String utmCampaign){
		this.setUtmCampaign(utmCampaign);
		this.setUtmContent(utmContent);
		this.setUtmMedium(utmMedium);
		this.setUtmSource(utmSource);
		this.setUtmTerm(utmTerm);
	}

	public String getUtmSource() {
		return mUtmSource;
	}

	public void setUtmSource(String utmSource) {
		mUtmSource = utmSource;
	}

	public String getUtmCampaign() {
		return mUtmCampaign;
	}
	
	public void setUtmCampaign(String utmCampaign) {
		mUtmCampaign = utmCampaign;
	}

	public String getUtmMedium() {
		return mUtmMedium;
	}

	public void setUtmMedium(String utmMedium) {
		mUtmMedium = utmMedium;
	}

	public String getUtmTerm() {
		return mUtmTerm;
	}

	public void setUtmTerm(String utmTerm) {
		mUtmTerm = utmTerm;
	}

	public String getUtmContent() {
		return mUtmContent;
	}

	public void setUtmContent(String utmContent) {
		mUtmContent = utmContent;
	}
	
	/**
	 * Pieces are joined in a fixed order: source, campaign, medium, term, content. Only source
	 * lacks a leading &, so with a null source and medium cpc the result starts &utm_medium=cpc.
	 * Values are inserted without URL encoding, and when all are null the result is empty.
	 */
	public String getUrl(){
		String url = "";
		if(mUtmSource!=null){
			url+="utm_source="+mUtmSource;
		}
		if(mUtmCampaign!= null){
			url += "&utm_campaign="+mUtmCampaign;
		}
		if(mUtmMedium!= null){
			url += "&utm_medium="+mUtmMedium;
		}
		if(mUtmTerm!= null){
			url += "&utm_term="+mUtmTerm;
		}
		if(mUtmContent!= null){
			url += "&utm_content="+mUtmContent;
		}

		return url;
	}
}
