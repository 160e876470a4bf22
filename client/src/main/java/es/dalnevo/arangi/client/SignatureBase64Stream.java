package es.dalnevo.arangi.client;

/**
 * Clase que permite obtener las firmas en Base64 por trozos para transferir 
 * 
 * 
 */
public class SignatureBase64Stream {
	
	// Tamaño de cada trozo devuelto
	static final int PIECE_SIZE = 5000; 

	/**
	 * Holds the whole signature. position marks the next character to hand out.
	 */
	String signatureB64; 
	int position = 0;
	
	public SignatureBase64Stream (String signatureB64)
	{
		this.signatureB64=signatureB64;
	}

	/**
	 * Returns the next piece of at most PIECE_SIZE characters, or "" once the text is used up or
	 * when it is null. 12000 characters give 5000, 5000, 2000, then "".
	 */
	public String getPiece ()
	{
		if (signatureB64!=null && position < signatureB64.length())
		{
			if (position+PIECE_SIZE>signatureB64.length())
			{
				String s = signatureB64.substring(position);
				position = signatureB64.length();
				return s;
			}
			else
			{
				String s = signatureB64.substring(position, position+PIECE_SIZE);
				position += PIECE_SIZE;
				return s;
			}				
		}
		return "";
	}
		
}
