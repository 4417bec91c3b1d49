/*
 * Backs up and restores the game's local data as an in-memory zip. create writes an empty "meta"
 * entry whose extra field carries the ad flag and privateKey, then every listed record that opens,
 * then each .gcd file in the files directory. onLoad reads that header first, wipes the files
 * directory and rewrites each entry. tmPlayedInstance accumulates frame time until an upload or
 * load resets it.
 */
package velnerel.game.Taxi;

import android.content.ContextWrapper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.def;

public class SaveFile
{
	static final String TAG = "SaveFile", HEX = "0123456789ABCDEF";
	/**
	 * Names containing ".key" are opened with MainViewT.privateKey in both create and onLoad.
	 */
	static final String[] rms_files = { "taxicar0", "carhaveinfo", "carhavecar", "taxievent",
				"taxitrack", "taxitrack2", "taxidatacar", "taxioption", "he_cfg", "owm.key", "taxivideoAd3",
				"zt0_0_rec", "zt1_0_rec", "zt2_0_rec", "zt3_0_rec", "zt4_0_rec", "zt5_0_rec", "zt6_0_rec",
				"zd0_1_rec", "zd1_1_rec", "zd2_1_rec", "zd3_1_rec", "zd4_1_rec" };

	public static long tmPlayedInstance = 0;

	public static void updatePlayedTime()
	{
		tmPlayedInstance += MainViewT._dt;
	}

	public static long getCurrentProgress()
	{
		// Level sits at bit 22 and above, with exp below, so larger values mean more progress
		// while exp stays under 2^22. Level 3 with exp 100 gives 12582912 + 100 = 12583012.
		return var_.level * ( 1 << 22 ) + var_.exp;
	}

	/**
	 * Copies until end of stream and closes neither stream.
	 */
	private static void pipe( InputStream in, OutputStream out ) throws IOException
	{
		byte[] buffer = new byte[4096];
		while( true )
		{
			int n = in.read( buffer );
			if( n == -1 )
				break;
			out.write( buffer, 0, n );
		}
	}

	/**
	 * The metadata travels in the entry's extra field, not its data. The boolean-then-UTF order
	 * must match readHeader.
	 */
	private static ZipEntry createHeader() throws IOException
	{
		ZipEntry ze = new ZipEntry( "meta" );
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream meta = new DataOutputStream( bout );
		meta.writeBoolean( ArmActivity.mInstance.isEnabledAd() ); // ad enabled
		meta.writeUTF( MainViewT.privateKey );
		meta.flush();
		ze.setExtra( bout.toByteArray() );
		meta.close();
		return ze;
	}

	/**
	 * Files that don't exist report 0 from File.lastModified, so they never raise the maximum; the
	 * result is 0 if none exist.
	 */
	public static long getLastModifiedTimestamp()
	{
		File dir = new ContextWrapper( ArmActivity.mContext ).getFilesDir();
		long max = 0;
		for( String name : rms_files )
		{
			File rms = new File( dir, name );
			long tm = rms.lastModified();

			if( tm > max )
				max = tm;
		}

		return max;
	}

	/**
	 * Records that fail to open are left out of the zip.
	 */
	public static byte[] create() throws Exception
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ZipOutputStream zo = new ZipOutputStream( data );
		zo.putNextEntry( createHeader() );
		zo.closeEntry();

		for( String name : rms_files )
		{
			MS_RMS rms;
			if( name.contains( ".key" ) )
				rms = new MS_RMS( MainViewT.privateKey );
			else
				rms = new MS_RMS();
			if( rms.open( name, false, false ) )
			{
				ZipEntry ze = new ZipEntry( name );
				zo.putNextEntry( ze );
				rms.pipe( zo );
				if( def.bDebug ) Log.d( "SaveFile/create", "rms file(" + name + ") size=" + rms.nFileSize );
				zo.closeEntry();
				rms.close();

			}
		}

		File dir = new ContextWrapper( ArmActivity.mContext ).getFilesDir();
		File[] gcds = dir.listFiles( new FilenameFilter()
		{
			@Override
			public boolean accept( File dir, String filename )
			{
				return filename.contains( ".gcd" );
			}

		} );

		for( File gcd : gcds )
		{
			// Directories whose names contain ".gcd" are skipped.
			if( !gcd.isFile() )
				continue;
			ZipEntry ze = new ZipEntry( gcd.getName() );
			zo.putNextEntry( ze );
			FileInputStream fi = new FileInputStream( gcd );
			if( def.bDebug ) Log.d( "SaveFile/create", "file(" + gcd.getName() + ") size=" + fi.available() );
			pipe( fi, zo );
			fi.close();
			zo.closeEntry();
		}

		// Closing writes the zip's central directory, so it must come before toByteArray.
		zo.close();

		if( def.bDebug ) Log.d( "Saved File Size", data.size() + " Bytes" );
		return data.toByteArray();
	}

	public static void onUploaded()
	{
		tmPlayedInstance = 0;
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory. The starting
	 * directory is deleted too, which is why onLoad calls mkdirs afterwards.
	 */
	public static void clean( File dir )
	{
		if( dir.isDirectory() )
		{
			File[] ar = dir.listFiles();
			for( File child : ar )
			{
				clean( child );
			}
		}
		dir.delete();
	}

	private static void readHeader( ZipEntry ze ) throws IOException
	{
		if( def.bDebug ) Log.d( "SaveFile/reload", "readHeader " + ze.getName() );

		DataInputStream meta = new DataInputStream( new ByteArrayInputStream( ze.getExtra() ) );
		// A false flag disables ads; true leaves the current setting alone.
		if( !meta.readBoolean() )
			ArmActivity.mInstance.disableAd();
		MainViewT.privateKey = meta.readUTF();
		Log.d( "SaveFile/reload", "readHeader MainViewT.privateKey restored" );
		meta.close();

	}

	public static void onLoad( byte[] data ) throws IOException
	{
		File dir = new ContextWrapper( ArmActivity.mContext ).getFilesDir();

		ZipInputStream zi = new ZipInputStream( new ByteArrayInputStream( data ) );

		// The header is read first so privateKey is restored before any .key entry is opened with
		// it, and a save without one leaves the local files as they are.
		readHeader( zi.getNextEntry() );
		zi.closeEntry();

		// Everything in the files directory is removed, so files absent from the save are lost.
		clean( dir );
		dir.mkdirs();

		while( true )
		{
			ZipEntry ze = zi.getNextEntry();
			if( ze == null )
				break;

			String name = ze.getName();
			File fo = new File( dir, name );
			// Entries whose resolved path falls outside the files directory, such as "../x", are
			// skipped.
			if( !fo.getCanonicalPath().startsWith( dir.getCanonicalPath() + File.separator ) )
			{
				zi.closeEntry();
				continue;
			}
			if( fo.exists() )
				fo.delete();

			if( def.bDebug ) Log.d( "SaveFile/reload", "file(" + name + ") size=" + zi.available() );
			// .gcd entries are written as raw bytes, and any other entry goes through
			// MS_RMS.purge. If createNewFile fails, the entry is skipped.
			if( name.contains( ".gcd" ) )
			{
				if( fo.createNewFile() )
				{
					FileOutputStream fout = new FileOutputStream( fo );
					pipe( zi, fout );
					fout.flush();
					fout.close();
				}
			}
			else
			{
				MS_RMS rms;
				if( name.contains( ".key" ) )
					rms = new MS_RMS( MainViewT.privateKey );
				else
					rms = new MS_RMS();
				rms.open( name, true, false );
				rms.purge( zi );
				rms.close();
				if( def.bDebug ) Log.d( "SaveFile/reload", "rms file(" + name + ") size=" + rms.nFileSize );
			}

			zi.closeEntry();

		}
		zi.close();
		// Local data now matches the loaded save, so the modified flag and played time start over.
		MS_RMS.bModified = false;
		tmPlayedInstance = 0;
	}

	/**
	 * Turns each byte of the default-charset encoding into two uppercase hex digits, high nibble
	 * first. "A" (0x41) gives "41", and byte -1 becomes 255, giving "FF".
	 */
	public static String HexEncode( String strParam )
	{
		String strEncoded = "";
		byte[] bytes;
		int c = 0;

		bytes = strParam.getBytes();

		for( int i = 0; i < bytes.length; i++ )
		{
			c = (int)bytes[i];
			if( c < 0 ) c = c + 256; // signed -> unsigned char

			strEncoded = strEncoded + HEX.charAt( c >> 4 );
			strEncoded = strEncoded + HEX.charAt( c & 15 );
		}

		return strEncoded;
	}
}
