// Calls sydavo's DataService through DataClient (the container stand-in runs the service in this
// process): a new resource, then saveData(TEXT, KEY) if TEXT is given, then getData(KEY), printed
// ("None" for an unknown key). Run from the project folder:
//   java -cp "$CP" -Djdk.net.hosts.file=002_sydavo/etc/hosts 002_sydavo/etc/DataCall.java KEY [TEXT]
import sydavo.client.DataClient;

public class DataCall {

	public static void main(String[] args) throws Exception {
		DataClient client = new DataClient("https://127.0.0.1:8443/wsrf/services/DataService", false);
		if (args.length > 1)
			System.out.println("saved: " + client.saveData(args[1], args[0]));
		System.out.println(client.getData(args[0]));
	}
}
