/*
 * Sizes children afresh on each layout pass from the composite's current client area. computeSize
 * just returns the positive hints or that area, so no child's preferred size is ever asked for.
 */
package ru.quasatec.plugins.zmplayer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Fits each child with AspectRatioData into the client area at its aspect ratio, scaled by its
 * zoom and centred; other children fill the area.
 */
public class AspectRatioLayout extends Layout {

    @Override
    protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
        Rectangle area = composite.getClientArea();
        return new Point(wHint > 0 ? wHint : area.width, hHint > 0 ? hHint : area.height);
    }

    @Override
    protected void layout(Composite composite, boolean flushCache) {
        Rectangle area = composite.getClientArea();
        for (Control child : composite.getChildren()) {
            Object data = child.getLayoutData();
            // A zero-height area would divide by zero when the aspect is taken from the area. Such
            // children, like those without AspectRatioData, take the whole area.
            if (!(data instanceof AspectRatioData) || area.height == 0) {
                child.setBounds(area);
                continue;
            }
            AspectRatioData ratio = (AspectRatioData) data;
            float aspect = ratio.aspectRatio > 0 ? ratio.aspectRatio : area.width / (float) area.height;
            // Example with an area of 640x480, aspect 1.7778 and zoom 1: width = min(640, 853.3) =
            // 640 and height = 360, placed at y = 60. At zoom 1.1 it becomes 704x396 at x = -32,
            // spilling past both sides equally.
            float width = Math.min(area.width, area.height * aspect) * ratio.scaleFactor;
            float height = width / aspect;
            child.setBounds(area.x + Math.round((area.width - width) / 2), area.y + Math.round((area.height - height) / 2),
                    Math.round(width), Math.round(height));
        }
    }
}
