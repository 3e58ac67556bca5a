/*
 * Captures the failures, input types, output type and output attributes type of a component
 * metadata result in fields so they can be serialized. Later it rebuilds an equivalent result from
 * those fields.
 */
package org.mule.framework.internal.tooling.type.resolution;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.mule.metadata.api.model.MetadataType;
import org.mule.runtime.api.metadata.descriptor.ComponentMetadataTypesDescriptor;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;
import org.mule.runtime.api.metadata.resolving.MetadataResult;

public class SerilizableComponentTypeResult implements Serializable {

    private final List<MetadataFailure> failures;
    private final Map<String, MetadataType> inputs;
    private final MetadataType output;
    private final MetadataType outputAttributes;

    SerilizableComponentTypeResult(MetadataResult<ComponentMetadataTypesDescriptor> result) {
        failures = result.getFailures();
        // With no descriptor, inputs become an empty map and both outputs null, so rebuilding
        // still yields a non-null descriptor.
        if (result.get() != null) {
            inputs = result.get().getInputMetadata();
            output = result.get().getOutputMetadata().orElse(null);
            outputAttributes = result.get().getOutputAttributesMetadata().orElse(null);
        } else {
            inputs = Collections.emptyMap();
            output = null;
            outputAttributes = null;
        }
    }

    MetadataResult<ComponentMetadataTypesDescriptor> toComponentTypesMetadataResult() {
        ComponentMetadataTypesDescriptor descriptor = new ComponentMetadataTypesDescriptor(inputs, output, outputAttributes);
        // Succeeds only when no failures were recorded; otherwise the failure carries both the
        // rebuilt descriptor and the stored failures.
        return failures.isEmpty() ? MetadataResult.success(descriptor) : MetadataResult.failure(descriptor, failures);
    }

}
