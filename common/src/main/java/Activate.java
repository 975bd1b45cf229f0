import com.lanrivia.common.activation.Activator;

public class Activate
{
	public static void main(String[] args) throws Exception
	{
		Activator activator = new Activator();
		if (mainClass == null) 
		{
			try
			{
				// mainClass starts out null, so it is resolved by name here and handed to the
				// activator, which loads its help text relative to this class.
				mainClass = Class.forName("Activate");
			}
			catch (ClassNotFoundException ex)
			{
				// Rethrown as the error the JVM raises for a missing class, since main cannot
				// recover without it.
				throw new NoClassDefFoundError(ex.getMessage());
			}
		}
		int returnCode = activator.run(mainClass, args);
		// The process exit code is whatever the activator returns: 0 on success, 1 on any failure
		// or after printing help.
		System.exit(returnCode);
	}
	static Class mainClass;
}
