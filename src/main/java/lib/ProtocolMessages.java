/*
 * Carries one protocol message as an identifier plus an optional argument array, the unit
 * exchanged between client and server. Custom serialization writes the identifier, the argument
 * count and each argument in order, and reading restores them in that same order, so the two
 * methods must change together.
 */
package lib;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ProtocolMessages implements Serializable {
    private String id;
    private Object[] args;
    private static final long serialVersionUID = 3115467588579174536L;

    static final String ID_FOR_EXIT = "EXIT!";

    public ProtocolMessages() {
        this(ID_FOR_EXIT);
    }

    public ProtocolMessages(String id, Object... args) {
        this.id = id;
        // An empty argument list is stored as null, so callers test for null rather than length;
        // new ProtocolMessages("OK!") has null args.
        this.args = (args.length == 0) ? null : args;
    }

    public Object[] getArgs() {
    	return args;
    }
    
    public String getId() {
    	return id;
    }

    private String argToString(Object arg) {
        if (arg == null)
            return "null";
        if (arg instanceof Exception) // Nos vale cualquier excepción.
            return arg.getClass().getSimpleName();
        if (arg instanceof String)
            return String.format("\"%s\"", arg);
        return arg.toString();
    }

    @Override
    public String toString() {
    	StringBuilder result;
		
    	result = new StringBuilder(id);
		result.append('(');
        if (args != null) {
            // args is never an empty array here, so args[0] exists; id "OK!" with args 3 and "x"
            // prints OK!(3, "x").
            result.append(argToString(args[0]));
            for (int i = 1; i < args.length; i++)
                result.append(String.format(", %s", argToString(args[i])));
        }
		result.append(')');
		return result.toString();
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
    	int n;
    	
		out.defaultWriteObject(); // Escribiendo los atributos no-transient.
		out.writeUTF(id);
		n = (args == null) ? 0 : args.length;
        out.writeInt(n);
        if (args != null) {
    		for (int i = 0; i < n; i++)
    			out.writeObject(args[i]);
        }
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int n;
		
		in.defaultReadObject(); // Leyendo los atributos no-transient.
		id = in.readUTF();
		n = in.readInt();
		// A count of zero restores null args, matching the constructor's rule.
		if (n != 0) {
			args = new Object[n];
			for (int i = 0; i < n; i++)
				args[i] = in.readObject();
		} else
			args = null;
	}

}
