/*
 * Text widget rendering, called from the page's init() as $('#innerContent').xiboRender({...})
 * with the options TextMedia writes: type, direction, duration (seconds), durationIsPerItem,
 * numItems, width, height, originalWidth, originalHeight, scrollSpeed, fitText, scaleText and
 * scaleFactor.
 *
 * The text, laid out for the region's original size, is scaled to the region (scaleText) or has
 * its font sized to the region's width (fitText); then it scrolls when the direction is left,
 * right, up or down, or shows its items one at a time with that transition otherwise ("fade", ...).
 */
(function ($) {
    'use strict';

    var defaults = {
        type: 'text',
        direction: 'none',
        duration: 10,
        durationIsPerItem: false,
        numItems: 0,
        width: 0,
        height: 0,
        originalWidth: 0,
        originalHeight: 0,
        scrollSpeed: 1,
        fitText: false,
        scaleText: false,
        scaleFactor: 1
    };

    // Scrolling speed in pixels a second at scrollSpeed 1.
    var BASE_SPEED = 30;

    $.fn.xiboRender = function (options) {
        var o = $.extend({}, defaults, options);

        return this.each(function () {
            var $el = $(this);

            if (o.scaleText) {
                var scale = 'scale(' + o.scaleFactor + ')';
                $el.css({
                    width: o.originalWidth + 'px',
                    height: o.originalHeight + 'px',
                    overflow: 'hidden',
                    '-webkit-transform-origin': '0 0',
                    'transform-origin': '0 0',
                    '-webkit-transform': scale,
                    transform: scale
                });
            } else {
                $el.css({ width: o.width + 'px', height: o.height + 'px', overflow: 'hidden' });
            }

            if (o.fitText && $.fn.fitText) {
                $el.fitText();
            }

            var direction = String(o.direction).toLowerCase();
            var items = $el.children();

            if (/^(left|right|up|down)$/.test(direction) && $.fn.marquee) {
                $el.marquee({
                    direction: direction,
                    speed: BASE_SPEED * (Number(o.scrollSpeed) || 1),
                    duplicated: true,
                    startVisible: true,
                    delayBeforeStart: 0
                });
            } else if (direction !== 'none' && items.length > 1 && $.fn.cycle) {
                var count = o.numItems > 0 ? o.numItems : items.length;
                var seconds = o.durationIsPerItem ? o.duration : o.duration / count;
                $el.cycle({ fx: direction, timeout: Math.max(seconds, 1) * 1000 });
            }
        });
    };
}(jQuery));
