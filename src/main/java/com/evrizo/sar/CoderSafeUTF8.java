/*
 * Percent-decodes a byte array in place, turning each escape byte plus two lower-case hex digits
 * into one byte. It then reads the decoded bytes as modified UTF-8 through
 * DataInputStream.readUTF.
 */
package com.evrizo.sar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CoderSafeUTF8 {


	@SuppressWarnings("deprecation")
	public String decode(byte[] buf) throws IOException {
		int Val;
		int Pos = 0;
		int disp = 0;
		int len = buf.length;
		while(Pos < len) {
			Val = buf[Pos++];
			// "%xx" escapes a byte as two lower-case hex digits
			if (Val == EscSymbol && (Pos < len - 1)) {

				// This branch runs only when two bytes follow the escape, so an escape in the last
				// two bytes is copied as it stands.
				Val = buf[Pos++];
				if (Val >= 'a') {
					Val = Val - 'a' + 10;
				} else {
					Val = Val - '0';
				}
				Val *= 16;

				int ch = buf[Pos++];
				if (ch >= 'a') {
					Val += ch - 'a' + 10;
				} else {
					Val += ch - '0';
				}

			}

			// disp never passes Pos, so the caller's array is overwritten in place; "%e9" gives
			// 14*16+9=233, stored as byte -23.
			buf[disp++] = (new Integer(Val)).byteValue();
		}

		// prepend the two byte length expected by readUTF
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeByte(disp >> 8);
		dos.writeByte(disp);
		dos.write(buf, 0, disp);

		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		DataInputStream dis = new DataInputStream(bais);
		return dis.readUTF();
	}


	private static int EscSymbol = 37;


}
