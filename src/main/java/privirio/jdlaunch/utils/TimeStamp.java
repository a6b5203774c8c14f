/*
 * Recovers API credentials for one API key and stores them in the shared RequestConfig. The
 * constructor builds a password string and a salt string from string resources and the app version
 * name and code. recordTimeStamp then takes the stored encoded value for the key, or the default
 * value, and reverses it. It swaps its two-character chunks in pairs, decrypts the result with a
 * password-derived key, and splits the plaintext into a username and a password. setTimeStamp must
 * run before any decryption, so the constructor calls it.
 */
package privirio.jdlaunch.utils;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import privirio.jdlaunch.R;

public class TimeStamp {
    /**
     * Used as the password for key derivation in getCredential.
     */
    private String timeStamp;
    /**
     * Used as the salt bytes for key derivation in getCredential.
     */
    private String format;
    private Context context;
    private String apiKey,versionName;
    private int versionCode;

    public TimeStamp(Context context, String apiKey, String versionName, int versionCode){
        this.context=context;
        this.apiKey=apiKey;
        this.versionName=versionName;
        this.versionCode=versionCode;
        setTimeStamp();
    }

    /**
     * Any exception thrown along the way, including a bad split, is caught and logged, and
     * RequestConfig is left unchanged.
     */
    public void recordTimeStamp()  {
        try{
            String str = FasciaConfig.getInstance().getCredentials(apiKey);
            if(str == null)
                str = reverse(FasciaConfig.getInstance().getDefault());
            else
                str = reverse(str);
            str = obfuscate(str);
            str = getCredential(str);
            String[] credentials = splitStrings(str);
            String username = credentials[0];
            String password = credentials[1];
            // Credentials and API key are stored only when both halves are non-empty.
            if (!username.equals("") && !password.equals("")) {
                Credentials cred = new Credentials(username,password);
                RequestConfig.getInstance().setCredentials(cred);
                RequestConfig.getInstance().setApiKey(apiKey);
            }
        }
        catch (Exception e){
            Logger.logException(e);
        }
    }

    /**
     * String.split drops trailing empty parts, so "user@" yields one part and throws, while
     * "a@b@c" yields three and also throws.
     */
    private String[] splitStrings(String s) {
        String[] res = s.split("@");
        if(res.length != 2)
            throw new IllegalArgumentException(context.getResources().getString(R.string.part_exception));
        return res;
    }

    private String getCredential(String encodedstr) {

        if(encodedstr.length() <= 16) {
            try {
                throw new Exception(context.getResources().getString(R.string.length_exception));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The decoded bytes are laid out as a 16-byte IV followed by the ciphertext.
        byte[] encodedBytes = Base64.decode(encodedstr, Base64.DEFAULT);

        byte[] ivBytes = new byte[16];

        System.arraycopy(encodedBytes, 0, ivBytes, 0, ivBytes.length);

        byte[] textBytes = new byte[encodedBytes.length-ivBytes.length];

        System.arraycopy(encodedBytes,16,textBytes,0,textBytes.length);

        SecretKeyFactory factory = null;
        try {
            factory = SecretKeyFactory.getInstance(context.getResources().getString(R.string.algorithm_type_1));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        PBEKeySpec spec = null;
        try {
            // The key is derived with 65536 iterations into 256 bits, so it changes whenever the
            // version name or version code changes.
            spec = new PBEKeySpec(getPepper(timeStamp), getSalt(format), 65536, 256);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SecretKey secretKey = null;
        try {
            secretKey = factory.generateSecret(spec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        SecretKeySpec key = new SecretKeySpec(secretKey.getEncoded(),context.getResources().getString(R.string.algorithm_type_2));
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(context.getResources().getString(R.string.transformation));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivBytes));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

        byte[] resultBytes = new byte[0];
        try {
            resultBytes = cipher.doFinal(textBytes);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }
        // The plaintext is decoded with the platform default charset.
        String result = new String(resultBytes);

        return result;
    }

    private byte[] getSalt(String s) throws Exception {
        return s.getBytes(context.getResources().getString(R.string.charset_name));
    }

    private char[] getPepper(String t) {
        return t.toCharArray();
    }

    private String reverse(String s) {
        return new StringBuilder(s)
                .reverse().toString();
    }

    /**
     * Reverses the chunk pairing done on the stored value: "abcdefgh" splits into ab, cd, ef, gh,
     * is placed by sequence 1,0,3,2 and comes back as "cdabghef".
     */
    private String obfuscate(String text) {
        List<String> encbytes = getParts(text,2);
        int []seq= sequenceGenerator(encbytes);
        String[] reordered= splitAndSequence(text,seq);
        return rebuildString(reordered);
    }

    /**
     * Each two-character chunk at position i is written to slot seq[i] of the output array.
     */
    private String []splitAndSequence(String inputString,int []seq)
    {
        String []tempsarr = new String[seq.length];
        int seqIterator=0;
        List<String>bytedstringlist = getParts(inputString,2);
        for(String s : bytedstringlist)
        {
            tempsarr[seq[seqIterator++]] = s;
        }
        return tempsarr;
    }

    /**
     * The last part is shorter when the length is not a multiple of the size, for example "abcde"
     * with size 2 gives ab, cd, e.
     */
    private List<String> getParts(String string, int partitionSize) {
        List<String> parts = new ArrayList<>();
        int len = string.length();
        for (int i=0; i<len; i+=partitionSize)
        {
            parts.add(string.substring(i, Math.min(len, i + partitionSize)));
        }
        return parts;
    }

    private String rebuildString(String[] strArr)
    {
        StringBuilder sB = new StringBuilder();
        for(String s : strArr)
        {
            sB.append(s);
        }
        return sB.toString();
    }

    /**
     * Even positions get the previous value plus 3 and odd positions get the previous value minus
     * 1, giving 1,0,3,2,5,4. This means each adjacent pair of chunks is swapped.
     */
    private int []sequenceGenerator(List<String> strlist)
    {
        int []seq= new int[strlist.size()];
        for(int i=0; i<strlist.size(); i++)
        {
            if((i&1)==0)
            {
                if(i==0)    seq[i] = 1;
                else    seq[i] = seq[i-1]+3;
            }
            else
            {
                seq[i] = seq[i-1]-1;
            }
        }
        return seq;
    }

    /**
     * setting password and salt for our credentials
     **/
    private void setTimeStamp(){

        // The password is filled from a format resource with the version name and three further
        // resource values.
        timeStamp=String.format(context.getResources().getString(R.string.timeStamp), versionName,
                context.getResources().getString(R.string.value_1),context.getResources().getString(R.string.value_3),
                context.getResources().getString(R.string.value_6));

        // The salt is filled from a format resource with the version code and three further
        // resource values.
        format=String.format(context.getResources().getString(R.string.format),
                context.getResources().getString(R.string.value_2),Integer.toString(versionCode),
                context.getResources().getString(R.string.value_4),context.getResources().getString(R.string.value_5));
    }
}
