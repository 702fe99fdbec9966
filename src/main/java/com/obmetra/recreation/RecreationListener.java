package com.obmetra.recreation;

// told when a registration key has been accepted (PaypalActivity)
public interface RecreationListener {
	public void notifyRegChanged(boolean bRegistered);
}
