/*
 * On Windows, fetches the raw SMBIOS firmware table through kernel32 and extracts the system UUID
 * and the baseboard serial. read asks for the size, allocates exactly that much, and rejects a
 * short copy. parse works on plain bytes, so it does not depend on the platform.
 */
package br.com.lorrivia.deviceguard.client.identity;

import br.com.lorrivia.deviceguard.common.Crypto;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

public final class WindowsSmbiosFingerprintProvider implements DeviceFingerprintProvider {
    @Override
    public Optional<Material> read() {
        if(!Platform.isWindows()) return Optional.empty();
        // The call with a null buffer returns the required size. Sizes below the 8-byte header or
        // above 4 MiB are rejected before allocation.
        try{Firmware api=Native.load("kernel32",Firmware.class); int size=api.GetSystemFirmwareTable(0x52534D42,0,null,0); if(size<8||size>4_194_304)return Optional.empty(); try(Memory mem=new Memory(size)){int written=api.GetSystemFirmwareTable(0x52534D42,0,mem,size); if(written!=size)return Optional.empty(); return parse(mem.getByteArray(0,size));}}
        catch(RuntimeException|LinkageError ignored){return Optional.empty();}
    }

    public static Optional<Material> parse(byte[] raw){
        // Bytes 1 and 2 are used as the version, and offset 4 holds the little-endian table
        // length. The table starts at 8, so a 100-byte buffer allows a length of at most 92. Each
        // structure is a type byte, a length byte and a formatted area, followed by strings ending
        // in a double zero. A length below 4 or past the end stops the walk.
        if(raw.length<8)return Optional.empty(); int length=java.nio.ByteBuffer.wrap(raw,4,4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(); if(length<0||length>raw.length-8)return Optional.empty(); int pos=8,end=8+length; String uuid="",serial="";
        while(pos+4<=end){int type=raw[pos]&255,len=raw[pos+1]&255; if(len<4||pos+len>end)break; int q=pos+len; while(q+1<end&&(raw[q]!=0||raw[q+1]!=0))q++; if(q+1>=end)break;
            // A partir do SMBIOS 2.6 os três primeiros campos do UUID vêm em little-endian.
            if(type==1&&len>=24){byte[] u=Arrays.copyOfRange(raw,pos+8,pos+24); if((raw[1]&255)>2||((raw[1]&255)==2&&(raw[2]&255)>=0x06)){reverse(u,0,4);reverse(u,4,6);reverse(u,6,8);} uuid=Crypto.normalize(HexFormat.of().formatHex(u));}
            // The byte at offset 7 is a 1-based index into the string set, which begins right
            // after the formatted area. With index 2, the first string is skipped and the second
            // is kept; index 0 leaves serial empty.
            if(type==2&&len>=8){int n=raw[pos+7]&255,p=pos+len; for(int i=1;i<=n&&p<q;i++){int r=p;while(r<q&&raw[r]!=0)r++;if(i==n)serial=Crypto.normalize(new String(raw,p,r-p,StandardCharsets.US_ASCII));p=r+1;}}
            // The next structure starts after the double zero. Type 127 marks the end of the
            // table.
            pos=q+2; if(type==127)break;
        }
        // The UUID is mandatory, while the serial is only added when present.
        if(uuid.isEmpty())return Optional.empty(); return Optional.of(new Material("WINDOWS_SMBIOS", serial.isEmpty()?List.of(uuid):List.of(uuid,serial), serial.isEmpty()?List.of("SMBIOS System UUID"):List.of("SMBIOS System UUID","Baseboard serial (secundário)")));
    }
    /**
     * Reverses b in place from a up to but not including z, so (0,4) turns bytes 0,1,2,3 into
     * 3,2,1,0.
     */
    private static void reverse(byte[] b,int a,int z){for(int i=a,j=z-1;i<j;i++,j--){byte t=b[i];b[i]=b[j];b[j]=t;}}
    /**
     * A JNA binding using the stdcall convention.
     */
    interface Firmware extends StdCallLibrary {int GetSystemFirmwareTable(int p,int id,Pointer buf,int size);}
}
