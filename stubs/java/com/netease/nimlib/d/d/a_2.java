// Stand-in for the NetEase IM SDK's internal response event (the name com/netease/nimlib/d/f/a.java uses), written from its calls.
package com.netease.nimlib.d.d;

/** The outcome of one IM request: result code and which service/command it came from. */
public class a_2 {
    private final short code;
    private final Header header;

    public a_2(short code, byte service, byte command) {
        this.code = code;
        this.header = new Header(service, command);
    }

    /** Result code (200 success; 408 timeout, 415 network, 500 server, ...). */
    public short r() {
        return code;
    }

    public Header j() {
        return header;
    }

    /** Service and command ids of the request. */
    public static final class Header {
        private final byte service;
        private final byte command;

        Header(byte service, byte command) {
            this.service = service;
            this.command = command;
        }

        public byte i() {
            return service;
        }

        public byte j() {
            return command;
        }
    }
}
