// Stand-in for the SDK's ParDo: calls a DoFn's annotated methods over all input elements as one
// bundle, at once and in this thread, and gathers what it outputs.
package org.apache.beam.sdk.transforms;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.apache.beam.sdk.values.PCollection;

public class ParDo {

  public static <InputT, OutputT> PTransform<PCollection<InputT>, PCollection<OutputT>> of(
      DoFn<InputT, OutputT> fn) {
    return new PTransform<PCollection<InputT>, PCollection<OutputT>>() {
      @Override
      public PCollection<OutputT> expand(PCollection<InputT> input) {
        List<OutputT> output = new ArrayList<>();
        DoFn.OutputReceiver<OutputT> receiver = output::add;
        try {
          call(fn, DoFn.Setup.class, null, receiver);
          try {
            call(fn, DoFn.StartBundle.class, null, receiver);
            for (InputT element : input.getElements()) {
              call(fn, DoFn.ProcessElement.class, element, receiver);
            }
            call(fn, DoFn.FinishBundle.class, null, receiver);
          } finally {
            call(fn, DoFn.Teardown.class, null, receiver);
          }
        } catch (ReflectiveOperationException e) {
          Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
          throw cause instanceof RuntimeException
              ? (RuntimeException) cause
              : new RuntimeException(cause);
        }
        return new PCollection<>(output);
      }
    };
  }

  private static void call(
      Object fn, Class<? extends Annotation> annotation, Object element, Object receiver)
      throws ReflectiveOperationException {
    for (Method method : fn.getClass().getMethods()) {
      if (method.isAnnotationPresent(annotation)) {
        method.setAccessible(true);
        // Any parameter not marked @Element gets the receiver, whereas Beam checks the signature
        // when the ParDo is built and supplies each parameter by its type.
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
          boolean isElement = method.getParameters()[i].isAnnotationPresent(DoFn.Element.class);
          args[i] = isElement ? element : receiver;
        }
        method.invoke(fn, args);
      }
    }
  }
}
