import com.lanrivia.common.activation.Activator;

public class Activate
{
	public static void main(String[] args) throws Exception
	{
		Activator activator = new Activator();
		// The activator loads its help text relative to this class.
		int returnCode = activator.run(Activate.class, args);
		// The process exit code is whatever the activator returns: 0 on success, 1 on any failure
		// or after printing help.
		System.exit(returnCode);
	}
}
