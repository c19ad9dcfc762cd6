/*
 * Records, as twelve independent boolean flags, which optional parts an LMU options header
 * declares present. The class only stores the flags: it does no parsing, checks no combination of
 * them and keeps none of the parts' contents. Callers set each flag with its setter and read it
 * back with its getter.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

/**
 * There is no constructor, so every flag is false until its setter is called, and a flag left
 * unset reads the same as one set to false.
 */
public class LmuMessageOptionsHeader {
	
	/**
	 * Mobile Id Present
	 */
	private boolean isMobileIdPresent;
	
	/**
	 * Mobile Id type present
	 */
	private boolean isMobileIdTypePresent;
	
	/**
	 * Authentication Word present
	 */
	private boolean isAuthenticationWordPresent;
	
	/**
	 * Routing Present
	 */
	private boolean isRoutingPresent;
	
	/**
	 * Forwarding Present
	 */
	private boolean isForwardingPresent;
	
	/**
	 * Response Redirection Present
	 */
	private boolean isResponseRedirectionPresent;
	
	/**
	 * Options Extension Present
	 */
	private boolean isOptionsExtensionPresent;
	
	/**
	 *  ESN Present
	 */
	private boolean isESNPresent;
	
	/**
	 * VIN Present
	 */
	private boolean isVINPresent;
	
	/**
	 * Encryption Service Present
	 */
	private boolean isEncryptionServicePresent;
	
	/**
	 * LMDirect Compression Present
	 */
	private boolean isLMDirectCompressionPresent;
	
	/**
	 *  LMDirect Routing Present
	 */
	private boolean isLMDirectRoutingPresent;

	/**
	 * These boolean getters use the get prefix rather than is, so callers must use names such as
	 * getMobileIdPresent.
	 */
	public boolean getMobileIdPresent() {
		return isMobileIdPresent;
	}

	public void setMobileIdPresent(boolean isMobileIdPresent) {
		this.isMobileIdPresent = isMobileIdPresent;
	}

	public boolean getMobileIdTypePresent() {
		return isMobileIdTypePresent;
	}

	public void setMobileIdTypePresent(boolean isMobileIdTypePresent) {
		this.isMobileIdTypePresent = isMobileIdTypePresent;
	}

	public boolean getAuthenticationWordPresent() {
		return isAuthenticationWordPresent;
	}

	public void setAuthenticationWordPresent(boolean isAuthenticationWordPresent) {
		this.isAuthenticationWordPresent = isAuthenticationWordPresent;
	}

	public boolean getRoutingPresent() {
		return isRoutingPresent;
	}

	public void setRoutingPresent(boolean isRoutingPresent) {
		this.isRoutingPresent = isRoutingPresent;
	}

	public boolean getForwardingPresent() {
		return isForwardingPresent;
	}

	public void setForwardingPresent(boolean isForwardingPresent) {
		this.isForwardingPresent = isForwardingPresent;
	}

	public boolean getResponseRedirectionPresent() {
		return isResponseRedirectionPresent;
	}

	public void setResponseRedirectionPresent(boolean isResponseRedirectionPresent) {
		this.isResponseRedirectionPresent = isResponseRedirectionPresent;
	}

	/**
	 * The options-extension flag is stored on its own. The ESN, VIN, encryption, LMDirect
	 * compression and LMDirect routing flags that follow are separate fields, and no setter
	 * changes any flag but its own.
	 */
	public boolean getOptionsExtensionPresent() {
		return isOptionsExtensionPresent;
	}

	public void setOptionsExtensionPresent(boolean isOptionsExtensionPresent) {
		this.isOptionsExtensionPresent = isOptionsExtensionPresent;
	}

	public boolean getESNPresent() {
		return isESNPresent;
	}

	public void setESNPresent(boolean isESNPresent) {
		this.isESNPresent = isESNPresent;
	}

	public boolean getVINPresent() {
		return isVINPresent;
	}

	public void setVINPresent(boolean isVINPresent) {
		this.isVINPresent = isVINPresent;
	}

	public boolean getEncryptionServicePresent() {
		return isEncryptionServicePresent;
	}

	public void setEncryptionServicePresent(boolean isEncryptionServicePresent) {
		this.isEncryptionServicePresent = isEncryptionServicePresent;
	}

	public boolean getLMDirectCompressionPresent() {
		return isLMDirectCompressionPresent;
	}

	public void setLMDirectCompressionPresent(boolean isLMDirectCompressionPresent) {
		this.isLMDirectCompressionPresent = isLMDirectCompressionPresent;
	}

	public boolean getLMDirectRoutingPresent() {
		return isLMDirectRoutingPresent;
	}

	public void setLMDirectRoutingPresent(boolean isLMDirectRoutingPresent) {
		this.isLMDirectRoutingPresent = isLMDirectRoutingPresent;
	}


}
