/*
 * Creates the two ComposableLambdaImpl singletons once, during class initialization, around the
 * shared lambda instances.
 */
package app.kompakt.cameraplus;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

public abstract class AppLambdas {
    public static final ComposableLambdaImpl lambda_1;
    public static final ComposableLambdaImpl lambda_2;

    static {
        AppBody appContent = AppBody.INSTANCE;
        // lambda_1 wraps the case-0 app body, and lambda_2 wraps the case-1 themed body, whose
        // content is lambda_1.
        lambda_1 = new ComposableLambdaImpl(859178485, false, appContent);
        AppBody themedApp = AppBody.INSTANCE1;
        lambda_2 = new ComposableLambdaImpl(-1580282965, false, themedApp);
    }
}
