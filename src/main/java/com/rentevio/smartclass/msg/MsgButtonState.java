package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * The teacher turned a class button (test, race, random, desktop live, lock) on or off.
 * button is the name of RemoteButtonController.RemoteButton.
 */
public class MsgButtonState extends Message2 {
	public String button;
	public boolean active;
}
