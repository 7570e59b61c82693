/*
 * Tests which factory supplies the context behind SolidInitialContext lookups when an environment
 * names a factory, a JVM-wide system property names another and a global builder is installed.
 * Each stub factory returns a proxy whose every call yields the factory's simple class name, so a
 * lookup result identifies its source.
 */
package org.garvovex.jndi;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.NamingManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class SolidInitialContextTest {

	/** Answers every lookup with its own simple class name. */
	public static class Configured implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			// getClass() here is the factory's runtime class, so a Built factory's proxy answers
			// "Built".
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> getClass().getSimpleName());
		}
	}

	public static class JvmWide extends Configured {
	}

	public static class Built extends Configured {
	}

	public static class Null implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> env) {
			return null;
		}
	}

	/**
	 * The builder can be installed only once per JVM, so it is set once for the whole class.
	 */
	@BeforeClass
	public static void installJvmWideFactories() throws NamingException {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JvmWide.class.getName());
		NamingManager.setInitialContextFactoryBuilder(env -> new Built());
	}

	/**
	 * The environment holds only the factory name.
	 */
	static Object lookupWith(String factory) throws NamingException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, factory);
		return new SolidInitialContext(env).lookup("name");
	}

	@Test
	public void configuredFactoryAnswersOverBuilderAndSystemProperty() throws NamingException {
		assertEquals("Configured", lookupWith(Configured.class.getName()));
	}

	@Test
	public void factoryEqualToSystemPropertyLeavesLookupToStandardJndi() throws NamingException {
		// Naming the property's own factory yields the builder's context, not JvmWide's.
		assertEquals("Built", lookupWith(JvmWide.class.getName()));
	}

	@Test
	public void missingFactoryClassCannotBeInstantiated() {
		NoInitialContextException e = assertThrows(NoInitialContextException.class, () -> lookupWith("no.such.Factory"));
		assertEquals("Cannot instantiate class: no.such.Factory", e.getExplanation());
		assertTrue(e.getRootCause() instanceof ClassNotFoundException);
	}

	@Test
	public void nullContextFromFactoryIsRefused() {
		// A factory returning null must make the lookup throw rather than return.
		assertThrows(NoInitialContextException.class, () -> lookupWith(Null.class.getName()));
	}
}
