package com.rentevio.smartclass.msg;

import com.rentevio.msg.Message2;

/**
 * A quiz question for the class: its picture, JPEG-encoded, is the message's data.
 */
public class MsgQuizQuestion extends Message2 {
}
