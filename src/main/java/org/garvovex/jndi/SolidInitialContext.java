package org.garvovex.jndi;

import com.sun.naming.internal.VersionHelper;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.spi.InitialContextFactory;

public class SolidInitialContext extends InitialContext {

	static final VersionHelper helper = VersionHelper.getVersionHelper();

	public SolidInitialContext(Hashtable<?, ?> environment) throws NamingException {
		super(environment);
	}

	@Override
	protected Context getDefaultInitCtx() throws NamingException {
		// The context is built at most once; later calls reuse the cached value.
		if (!gotDefault) {

			// Get value from constructor
			defaultInitCtx = getInitialContext(myProps);

			// Set even when the factory returned null, so a null is never retried and every later
			// call throws.
			gotDefault = true;
		}

		if (defaultInitCtx == null) {
			throw new NoInitialContextException();
		}

		return defaultInitCtx;
	}

	/** Creates the initial context, preferring the configured factory over the one set via JVM parameters */
	protected Context getInitialContext(Hashtable<?, ?> env) throws NamingException {

		// This is the InitialContextFactory specified in a configuration
		String configContextFactory = null;
		if (env != null)
			configContextFactory = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);

		// This is the InitialContextFactory specified via JVM parameters
		String systemContextFactory = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);

		// If the InitialContextFactory of a configuration does not equal of
		// declared via JVM parameters the context be replaced.
		if (configContextFactory != null && !configContextFactory.equals(systemContextFactory)) {
			InitialContextFactory factory;
			try {
				// A missing class, a class that is not an InitialContextFactory, or a failing
				// constructor all end up as NoInitialContextException, with the cause kept.
				factory = (InitialContextFactory) helper.loadClass(configContextFactory).newInstance();
			} catch (Exception e) {
				NoInitialContextException ne = new NoInitialContextException("Cannot instantiate class: " + configContextFactory);
				ne.setRootCause(e);
				throw ne;
			}

			return factory.getInitialContext(env);
		} else {
			// Also used when the configured factory equals the JVM property, so the standard
			// lookup handles it.
			return super.getDefaultInitCtx();
		}

	}
}
