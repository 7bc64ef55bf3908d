// Stand-in for Java 8's package version: JXTA 2.5 checks that java.lang's specification
// version is compatible before it loads a module, and Java 9+ leaves that version empty.
// Used as the system class loader, it loads the class path itself and answers for java.lang
// with a package whose specification version is 1.8:
//   java -Djava.system.class.loader=Java8PackageLoader -cp ... SimpleChat.Chat
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class Java8PackageLoader extends URLClassLoader
{
    private final Package javaLang;

    public Java8PackageLoader(ClassLoader parent) throws MalformedURLException
    {
        // Ignores parent, the JDK's usual system loader, and loads the class path itself.
        super(classPath(), ClassLoader.getPlatformClassLoader());
        javaLang = definePackage("java.lang", null, "1.8", null, null, null, null, null);
    }

    private static URL[] classPath() throws MalformedURLException
    {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++)
            urls[i] = new File(entries[i]).toURI().toURL();
        return urls;
    }

    @Override
    protected Package getPackage(String name)
    {
        return name.equals("java.lang") ? javaLang : super.getPackage(name);
    }
}
