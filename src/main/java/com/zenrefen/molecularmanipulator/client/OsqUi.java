/*
 * Binds a data-driven theme layout to a container screen and draws it. The constructor loads the
 * layout and palette, centres text that sits beside status dots, and hides tip entries. Callers
 * then attach per-entry suppliers for text, colour, sprite and progress, move menu slots into
 * layout boxes, and create themed buttons, tabs and edit boxes. Each of these widgets hides the
 * layout entries inside its rectangle. Each frame, background applies the sprite and progress
 * suppliers and draws non-text entries with tab-panel joins, then foreground draws text entries.
 * All registrations are keyed by entry identity, so they only match the Entry objects held in
 * layout.draw.
 */
package com.zenrefen.molecularmanipulator.client;

import appeng.client.gui.Icon;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;

import com.zenrefen.molecularmanipulator.client.gui.theme.OsqFonts;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqIconInk;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqLayout;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqPalette;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqSprites;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqTabs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.StringSplitter;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

final class OsqUi {
	final OsqLayout layout;
	final OsqPalette palette;
	/**
	 * Text entry to the supplier that foreground draws in place of the entry's static text; a
	 * later registration for the same entry replaces the earlier one.
	 */
	private final Map<OsqLayout.Entry, Supplier<Component>> values = new IdentityHashMap<>();
	/**
	 * Entries skipped by both background and foreground; filled by the constructor, hide and the
	 * widgets' own, and never emptied here.
	 */
	private final Set<OsqLayout.Entry> hidden = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<OsqLayout.Entry, Supplier<String>> sprites = new IdentityHashMap<>();
	private final Map<OsqLayout.Entry, DoubleSupplier> progress = new IdentityHashMap<>();
	/**
	 * Full bar length per fill entry, captured at registration, because background overwrites the
	 * entry's w each frame and must scale from a fixed base.
	 */
	private final Map<OsqLayout.Entry, Float> progressWidths = new IdentityHashMap<>();
	private final Map<OsqLayout.Entry, IntSupplier> colors = new IdentityHashMap<>();
	/**
	 * Insertion-ordered; registering the same id again replaces its supplier but keeps its first
	 * position.
	 */
	private final Map<String, BooleanSupplier> selectedTabs = new LinkedHashMap<>();
	/**
	 * Replaceable filter used by background, foreground and tabSurfaces; by default it drops
	 * entries of kind "tip".
	 */
	Predicate<OsqLayout.Entry> visible = e -> !"tip".equals(e.kind);

	OsqUi(String name) {
		this(OsqLayout.forTheme(name, false));
	}

	OsqUi(OsqLayout layout) {
		this.layout = layout;
		var window = layout.find("window");
		palette = OsqPalette.of(layout.family, window.pad[3] > 1);
		// Text placed right beside a status dot, and close to its middle, is
		// centred on that dot.
		for (var dot : layout.draw) {
			// Only sprite entries whose path contains "/dot_" act as anchors.
			if (dot.sprite == null || !dot.sprite.contains("/dot_")) continue;
			var center = dot.y + dot.h / 2;
			for (var text : layout.draw) {
				// Text already carrying a centreY, or on a different layer from the dot, is left
				// as it is.
				if (!"text".equals(text.type) || text.centerY != null
						|| layout.layerOf(text) != layout.layerOf(dot)) continue;
				// Beside means the text starts at most 8 px right of the dot's right edge, or ends
				// at most 8 px left of its left edge; e.g. dot x=10 w=6 and text x=20 gives a gap
				// of 4, so it counts.
				boolean beside = text.x >= dot.x + dot.w && text.x - dot.x - dot.w <= 8
						|| text.x + text.w <= dot.x && dot.x - text.x - text.w <= 8;
				// E.g. dot y=20 h=8 gives centre 24; a baseline of 27 is 3 away, within 4.5, so
				// the text is centred at 24.
				if (beside && Math.abs(text.baseline - center) <= 4.5f) text.centerY = center;
			}
		}
		// Tip entries, and everything on a tip layer, start hidden.
		for (var e : layout.draw) {
			var layer = layout.layerOf(e);
			// A null layer means the entry is not on a layer, so only its own kind decides.
			if ("tip".equals(e.kind) || (layer != null && "tip".equals(layer.kind))) hidden.add(e);
		}
	}

	static Component tr(String key, Object... args) {
		return Component.translatable(key, args);
	}

	void text(String lang, Supplier<Component> value) {
		// Every text entry with this lang key gets the same supplier, not just the first.
		layout.draw.stream().filter(e -> "text".equals(e.type) && lang.equals(e.lang)).forEach(e -> values.put(e, value));
	}

	void at(float x, float baseline, Supplier<Component> value) {
		// Positional match within 0.8 px on both x and baseline; all matching text entries are
		// bound.
		layout.draw.stream().filter(e -> "text".equals(e.type) && Math.abs(e.x - x) < .8f && Math.abs(e.baseline - baseline) < .8f).forEach(e -> values.put(e, value));
	}

	void omit(String lang) {
		// An empty component makes foreground draw nothing for these entries instead of falling
		// back to their static text.
		text(lang, Component::empty);
	}

	void width(float x, float baseline, float width) {
		// Only the first match is changed, and the change is written into the shared layout entry,
		// so it lasts for the layout's lifetime.
		layout.draw.stream().filter(e -> "text".equals(e.type) && Math.abs(e.x - x) < .8f && Math.abs(e.baseline - baseline) < .8f).findFirst().ifPresent(e -> e.w = width);
	}

	void number(float x, float y, Supplier<?> value) {
		// String.valueOf turns a null result into the text "null" rather than throwing.
		at(x, y, () -> Component.literal(String.valueOf(value.get())));
	}

	void sprite(float x, float y, Supplier<String> value) {
		// Only the first sprite entry within 0.8 px is bound; background writes the supplied name
		// into entry.sprite every frame.
		layout.draw.stream().filter(e -> e.sprite != null && Math.abs(e.x - x) < .8f && Math.abs(e.y - y) < .8f)
				.findFirst().ifPresent(e -> sprites.put(e, value));
	}

	String sprite(String name) {
		// Resolves the name for the current palette, then rewrites any dark folder segment to the
		// light folder.
		return OsqSprites.resolve(palette, name).toString().replace("osq_dark/", "osq_light/");
	}

	void progress(float x, float y, DoubleSupplier ratio) {
		// Only bar-fill sprites qualify; the full length comes from a bar-track sprite at the same
		// position, or the fill's own width when none is found.
		layout.draw.stream().filter(e -> e.sprite != null && e.sprite.contains("/bar_fill_")
				&& Math.abs(e.x - x) < .8f && Math.abs(e.y - y) < .8f).findFirst().ifPresent(e -> {
			progress.put(e, ratio);
			var track = layout.draw.stream().filter(t -> t.sprite != null && t.sprite.contains("/bar_track")
					&& Math.abs(t.x - x) < .8f && Math.abs(t.y - y) < .8f).findFirst().map(t -> t.w).orElse(e.w);
			progressWidths.put(e, track);
		});
	}

	void color(String lang, IntSupplier value) {
		layout.draw.stream().filter(e -> "text".equals(e.type) && lang.equals(e.lang)).forEach(e -> colors.put(e, value));
	}

	List<OsqLayout.Entry> entries(String id) {
		return layout.draw.stream().filter(e -> id.equals(e.id)).toList();
	}

	/** Places the slots one pixel inside the layout's slot boxes with the given id, in order. */
	void slots(List<? extends Slot> slots, String id) {
		// Boxes of kind "slot" are taken in layout order and paired with slots by index; surplus
		// slots or boxes are left untouched.
		var boxes = entries(id).stream().filter(e -> "slot".equals(e.kind)).toList();
		for (int i = 0; i < Math.min(slots.size(), boxes.size()); i++) {
			// The +1 places the slot inside the frame border; e.g. a box at x=7.6 rounds to 8, so
			// the slot sits at 9.
			slots.get(i).x = Math.round(boxes.get(i).x) + 1;
			slots.get(i).y = Math.round(boxes.get(i).y) + 1;
		}
	}

	void inventory(AEBaseMenu menu) {
		// Inventory slots claim the first "inv" boxes and hotbar slots the ones after them.
		var slots = new ArrayList<Slot>(menu.getSlots(SlotSemantics.PLAYER_INVENTORY));
		slots.addAll(menu.getSlots(SlotSemantics.PLAYER_HOTBAR));
		slots(slots, "inv");
	}

	void slot(Slot slot, String id) {
		// A null slot is ignored so callers can pass optional menu slots directly.
		if (slot != null) slots(List.of(slot), id);
	}

	void hide(Predicate<OsqLayout.Entry> filter) {
		layout.draw.stream().filter(filter).forEach(hidden::add);
	}

	/** Draws the themed 18x18 slot frame at the given position. */
	void slotBackground(GuiGraphics g, float x, float y) {
		// A throwaway entry, so nothing in the layout is changed by drawing the frame.
		var e = new OsqLayout.Entry();
		e.sprite = sprite("slot");
		e.x = x;
		e.y = y;
		e.h = 18;
		e.w = 18;
		OsqLayout.drawSprite(g, e, 0, 0);
	}

	/** Hides every layout entry owned by a control rectangle, since the widget draws them itself. */
	private void own(OsqLayout.Entry rect) {
		// Ownership is decided by layout.owns; hidden entries stay hidden even if the widget is
		// later removed.
		layout.draw.stream().filter(e -> layout.owns(rect, e)).forEach(hidden::add);
	}

	/**
	 * Vertical centre of a single-line control's label inside its box, by
	 * control kind and state.
	 */
	static float controlCenter(String kind, String status, float height, boolean pagination) {
		// A page tab centres its label on the drawn tab art.
		if ("tab".equals(kind)) return OsqTabs.textCenter(height);
		// Page arrows centre in their box.
		if (pagination) return height / 2f;
		// Sunk states push the face down.
		boolean sunk = Set.of("active", "pressed", "disabled").contains(status);
		if (kind.equals("key13") || kind.equals("edge_key")) {
			// E.g. a 13 px key centres at 1 + 4.5 = 5.5 normally and at 6.5 when sunk.
			return (sunk ? 2 : 1) + (height - 4) / 2f;
		}
		// Command buttons also lift one pixel on hover.
		return 1 + (sunk ? 2 : status.equals("hover") ? 1 : 0) + (height - 5) / 2f;
	}

	/**
	 * Left text inset: the rightmost edge of any icon sprite owned by the box, measured from the
	 * box's left, plus 4 px; with no icon it is 4. E.g. box x=10 and icon x=12 w=8 give 14.
	 */
	private float fieldInset(OsqLayout.Entry box) {
		return layout.draw.stream().filter(e -> e.sprite != null && e.sprite.contains("/icons/")
				&& layout.owns(box, e)).map(e -> e.x + e.w - box.x + 4).max(Float::compare).orElse(4f);
	}

	Button button(String id, int left, int top, Supplier<Component> label, Runnable action) {
		var box = layout.findControl(id);
		// The layout copies of this control's art and label are hidden first, because SkinButton
		// draws them itself.
		own(box);
		return new SkinButton(box, left, top, label, action);
	}

	/** A themed button at a free rectangle rather than at a layout control. */
	Button rect(float x, float y, float w, float h, int left, int top, Supplier<Component> label, Runnable action) {
		return new SkinButton(buttonBox(x, y, w, h), left, top, label, action);
	}

	/** The box a [rect] button is drawn from: a key sprite when narrow, a button sprite otherwise. */
	OsqLayout.Entry buttonBox(float x, float y, float w, float h) {
		var e = new OsqLayout.Entry();
		e.x = x;
		e.y = y;
		e.w = w;
		e.h = h;
		// The 22 px threshold matches the one kind() uses to tell a key from a button.
		e.sprite = sprite(w <= 22 ? "key13_normal" : "button_normal");
		// Hides any layout entries falling inside this free rectangle, as with a layout control.
		own(e);
		return e;
	}

	/**
	 * A themed page tab ([OsqTabs]) at a layout control. Its selection state
	 * comes from [selected] and is also registered through {@link #tabSelection}.
	 */
	Button tab(String id, int left, int top, Supplier<Component> label, BooleanSupplier selected, Runnable action) {
		var box = layout.findControl(id);
		own(box);
		var tab = new PageTab(box, left, top, label, selected, action);
		// The registered predicate also requires the widget to be visible, so a hidden tab never
		// opens a panel edge.
		tabSelection(id, () -> tab.visible && selected.getAsBoolean());
		return tab;
	}

	/** Declares when the control [id] counts as a selected tab. */
	void tabSelection(String id, BooleanSupplier selected) {
		selectedTabs.put(id, selected);
	}

	/**
	 * For every selected tab with a surface, maps the visible panel it sits on
	 * to that surface, so the panel can open its edge where the tab joins it.
	 */
	Map<OsqLayout.Entry, OsqLayout.Entry> tabSurfaces() {
		var map = new IdentityHashMap<OsqLayout.Entry, OsqLayout.Entry>();
		selectedTabs.forEach((id, selected) -> {
			var tab = layout.findControl(id);
			// Unselected tabs and tabs without a tab surface are skipped.
			if (!selected.getAsBoolean() || tab.tabSurface == null) return;
			var panel = layout.find(tab.tabPanel);
			if (panel == null || !visible.test(panel) || hidden.contains(panel)) return;
			// Writes the joining tab onto the surface entry every time it is found selected;
			// earlier joins are not cleared here.
			tab.tabSurface.joinedTab = tab;
			map.put(panel, tab.tabSurface);
		});
		return map;
	}

	void state(Button button, Supplier<String> state) {
		((SkinButton) button).state = state;
	}

	void icon(Button button, Supplier<String> name) {
		((SkinButton) button).iconName = name;
	}

	void itemIcon(Button button, Supplier<ItemStack> stack) {
		((SkinButton) button).itemIcon = stack;
	}

	EditBox field(String id, int left, int top, Font font, Component hint) {
		var box = layout.findControl(id);
		own(box);
		return new SkinField(box, left, top, font, hint);
	}

	void background(GuiGraphics g, Font font, int left, int top) {
		// Sprite suppliers run before rendering so the swapped-in names are drawn this frame.
		sprites.forEach((entry, value) -> entry.sprite = value.get());
		// The ratio is clamped to 0..1; e.g. track 40 and ratio 0.25 give w=10, and a ratio of 1.5
		// gives the full 40.
		progress.forEach((entry, ratio) -> entry.w = progressWidths.get(entry)
				* (float) Math.clamp(ratio.getAsDouble(), 0.0, 1.0));
		// The w > 0 test also drops an empty progress bar; text and item entries are left out here
		// and text is drawn by foreground.
		layout.render(g, font, left, top, e -> e.w > 0 && !"tip".equals(e.kind) && visible.test(e)
				&& !hidden.contains(e) && !"text".equals(e.type) && !"item".equals(e.type), tabSurfaces());
	}

	void foreground(GuiGraphics g, Font font) {
		for (var e : layout.draw) {
			if (!"text".equals(e.type) || hidden.contains(e) || !visible.test(e)) continue;
			var supplied = values.get(e);
			var color = colors.get(e);
			// The supplied colour is written into the entry as #AARRGGBB and stays there after
			// this frame.
			if (color != null) e.color = String.format("#%08X", color.getAsInt());
			if (supplied != null) {
				layout.renderSingleLine(g, font, e, supplied.get(), 0, 0);
				continue;
			}
			// Without a supplier, only static text is drawn; dynamic entries and entries with lang
			// arguments stay blank until something is bound to them.
			if (!e.dynamic && e.langArgs == null) layout.renderText(g, font, e, e.staticText(), 0, 0);
		}
	}

	void smallText(GuiGraphics g, Component value, float x, float y, float maxWidth) {
		smallText(g, value, x, y, maxWidth, palette.ink);
	}

	void smallText(GuiGraphics g, Component value, float x, float y, float maxWidth, int color) {
		var e = new OsqLayout.Entry();
		e.x = x;
		e.baseline = y;
		e.w = maxWidth;
		// Fixed 7.5 size in the default font; the entry is rebuilt on each call.
		e.size = 7.5f;
		e.fontId = "minecraft:default";
		e.color = String.format("#%08X", color);
		layout.renderSingleLine(g, Minecraft.getInstance().font, e, value, 0, 0);
	}

	void centeredText(GuiGraphics g, Component value, float x, float centerY, float maxWidth, int color) {
		var e = new OsqLayout.Entry();
		e.x = x;
		e.centerY = centerY;
		e.w = maxWidth;
		e.size = 7.5f;
		e.fontId = "minecraft:default";
		e.color = String.format("#%08X", color);
		layout.renderSingleLine(g, Minecraft.getInstance().font, e, value, 0, 0);
	}

	/** A page tab drawn by [OsqTabs] with its label centred on the tab. */
	private final class PageTab extends Button {
		private final OsqLayout.Entry box;
		private final Supplier<Component> label;
		private final BooleanSupplier selected;
		private final OsqLayout.Entry text = new OsqLayout.Entry();

		PageTab(OsqLayout.Entry box, int left, int top, Supplier<Component> label,
				BooleanSupplier selected, Runnable action) {
			// Screen bounds come from the box rounded and offset by the screen origin; the first
			// message is taken from the label supplier.
			super(left + Math.round(box.x), top + Math.round(box.y),
					Math.round(box.w), Math.round(box.h), label.get(),
					b -> action.run(), Button.DEFAULT_NARRATION);
			this.box = box;
			this.label = label;
			this.selected = selected;
			// The label font is copied from the first text entry the box owns, or the default font
			// when it owns none.
			var template = layout.draw.stream()
					.filter(e -> "text".equals(e.type) && layout.owns(box, e))
					.findFirst().orElse(null);
			text.size = 7.5f;
			text.fontId = template == null ? "minecraft:default" : template.fontId;
			text.alignment = "center";
		}

		@Override
		protected void renderWidget(GuiGraphics graphics, int mx, int my, float pt) {
			// The label is re-read every frame so it can change while the screen is open.
			this.setMessage(label.get());
			boolean on = selected.getAsBoolean();
			// Disabled takes precedence over selected, and selected over hover.
			String status = !this.active ? "disabled" : on ? "active"
					: this.isHoveredOrFocused() ? "hover" : "normal";
			OsqTabs.draw(graphics, this.getX(), this.getY(),
					this.getWidth(), this.getHeight(), palette, status, on,
					box.tabSurface != null);
			text.x = this.getX() + OsqTabs.TEXT_INSET;
			text.w = this.getWidth() - 2 * OsqTabs.TEXT_INSET;
			text.centerY = this.getY() + OsqTabs.textCenter(this.getHeight());
			// A selected, enabled tab may carry its own label colour from the layout.
			text.color = on && this.active && box.tabTextColor != null ? box.tabTextColor
					: String.format("#%08X", OsqTabs.textColor(palette, status));
			layout.renderSingleLine(graphics, Minecraft.getInstance().font, text, this.getMessage(), 0, 0);
		}
	}

	/**
	 * Cache key for a button face; the source sprite is part of it so a changed box sprite misses
	 * the cache.
	 */
	private record ButtonKey(String kind, String status, boolean enabled, String sourceSprite) {}
	private record ButtonIcon(OsqLayout.Entry entry, String sprite, OsqIconInk.Center ink,
			float width, float height) {
		float visibleWidth() { return width * ink.width(); }
	}
	/**
	 * A resolved face with its nine-slice padding; textColor reformats the colour string only when
	 * the palette's ARGB value changes.
	 */
	private static final class ButtonVisual {
		final String sprite; final int[] pad; private String textColor; private int textArgb;
		ButtonVisual(String sprite, int[] pad) { this.sprite = sprite; this.pad = pad; }
		String textColor(OsqPalette palette, String kind, String status, boolean enabled) {
			int argb = palette.controlText(kind, status, enabled);
			if (textColor == null || textArgb != argb) {
				textArgb = argb; textColor = String.format("#%08X", argb);
			}
			return textColor;
		}
	}
	/** Button drawn from the theme's sprite atlas, with per-state faces. */
	class SkinButton extends Button {
		private final OsqLayout.Entry box;
		private final Supplier<Component> label;
		private final OsqLayout.Entry labelTemplate;
		private final List<OsqLayout.Entry> icons;
		private final Icon nativeIcon;
		private final OsqLayout.Entry background = new OsqLayout.Entry();
		private final OsqLayout.Entry fallbackLabel = new OsqLayout.Entry();
		private final OsqButtonIconCache iconSprites = new OsqButtonIconCache();
		/**
		 * Access-ordered map that evicts the least recently used face once it holds more than 32.
		 */
		private final Map<ButtonKey, ButtonVisual> visuals = new LinkedHashMap<>(8, .75f, true) {
			@Override protected boolean removeEldestEntry(Map.Entry<ButtonKey, ButtonVisual> eldest) {
				return size() > 32;
			}
		};
		/**
		 * Starts at a value that differs from any real generation, so the first lookup clears the
		 * cache.
		 */
		private long resourceGeneration = Long.MIN_VALUE;
		/**
		 * One-entry fast path that skips building a key when nothing has changed since the last
		 * frame.
		 */
		private ButtonKey lastKey; private ButtonVisual lastVisual;
		private Supplier<String> state;
		private Supplier<String> iconName;
		private Supplier<ItemStack> itemIcon;
		private Tooltip overflowTooltip;
		private Component overflowMessage;

		SkinButton(OsqLayout.Entry box, int left, int top, Supplier<Component> label, Runnable action) {
			super(left + Math.round(box.x), top + Math.round(box.y),
					Math.round(box.w), Math.round(box.h),
					label == null ? Component.empty() : label.get(), b -> action.run(), Button.DEFAULT_NARRATION);
			this.box = box; this.label = label;
			// Icon.valueOf throws IllegalArgumentException for a name that is not an Icon
			// constant.
			nativeIcon = box.aeIcon == null ? null : Icon.valueOf(box.aeIcon);
			labelTemplate = layout.draw.stream()
					.filter(e -> "text".equals(e.type) && layout.owns(box, e))
					.findFirst().orElse(null);
			icons = layout.draw.stream().filter(e -> "sprite".equals(e.type)
					&& e.sprite != null && e.sprite.contains("/icons/")
					&& layout.owns(box, e)).toList();
			// Neighbour direction buttons draw their fallback label slightly larger.
			boolean neighbor = Arrays.asList(OsqNeighborDirections.IDS).contains(box.id);
			fallbackLabel.size = neighbor ? 8.0f : 7.5f;
			fallbackLabel.fontId = "minecraft:default";
			fallbackLabel.alignment = "center";
		}

		private ButtonVisual visual(String kind, String status, long generation) {
			// A new resource generation drops every cached face, since the sprites may have been
			// reloaded.
			if (resourceGeneration != generation) { resourceGeneration = generation; visuals.clear(); lastKey = null; }
			if (lastKey != null && lastKey.kind.equals(kind) && Objects.equals(lastKey.status, status) &&
					lastKey.enabled == active && Objects.equals(lastKey.sourceSprite, box.sprite)) return lastVisual;
			var key = new ButtonKey(kind, status, active, box.sprite);
			var v = visuals.get(key);
			if (v == null) {
				// Falls back to the box's own sprite when no state sprite exists.
				String raw = kind.equals("edge_key")
						? (status.equals("active") ? "edge_key_active" : "edge_key")
						: kind + "_" + status;
				var resolved = OsqSprites.resolve(palette, raw);
				var res = ResourceLocation.fromNamespaceAndPath(
						"molecularmanipulator", resolved.getPath().replace("osq_dark/", "osq_light/"));
				// A state sprite with no texture file falls back to the box's own sprite.
				if (!spriteExists(res.toString())) res = ResourceLocation.parse(box.sprite);
				// Padding is looked up under the palette's folder; the path is expected to begin
				// with the light folder, e.g. "osq_light/button_hover" becomes
				// "osq_dark/button_hover" on a dark palette.
				var pad = OsqSprites.pad((palette.dark ? "osq_dark/" :
						"osq_light/") + res.getPath().substring("osq_light/".length()));
				v = new ButtonVisual(res.toString(), pad); visuals.put(key, v);
			}
			lastKey = key; lastVisual = v; return v;
		}

		private String kind() {
			// Checked in order, so an edge_key sprite wins even if its name also contains "tab_"
			// or "row_".
			return box.sprite != null && box.sprite.contains("edge_key") ? "edge_key"
					: box.sprite != null && box.sprite.contains("tab_") ? "tab"
					: box.sprite != null && box.sprite.contains("row_") ? "row"
					: getWidth() <= 22 ? "key13" : "button";
		}
		private String status() {
			// A disabled button ignores the state supplier; without a supplier, a danger button
			// sprite yields "danger".
			var status = !this.active ? "disabled"
			: state != null ? state.get()
			: box.sprite != null && box.sprite.endsWith("button_danger") ? "danger" : "normal";
			// Hover only replaces "normal", so a supplied state such as "active" or "danger" shows
			// no hover face.
			return this.active && "normal".equals(status) && this.isHoveredOrFocused() ? "hover" : status;
		}

		@Override
		protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
			String kind = kind(), status = status();
			// Boxes with ids prev and next are treated as page arrows and centred plainly.
			float center = controlCenter(kind, status, getHeight(),
					Set.of("prev", "next").contains(box.id == null ? "" : box.id));
			var v = visual(kind, status, OsqFonts.resourceGeneration());
			background.sprite = v.sprite; background.x = getX(); background.y = getY();
			background.w = getWidth(); background.h = getHeight(); background.pad = v.pad;
			OsqLayout.drawSprite(g, background, 0, 0);

			renderContents(g, kind, status, center, v);
		}

		private void renderContents(GuiGraphics g, String kind, String status, float center,
				ButtonVisual v) {
			if (label != null) setMessage(label.get());
			// With no text entry in the layout but some icon, the label is not drawn and is shown
			// only as a tooltip.
			boolean nativeLabel = labelTemplate == null
					&& (nativeIcon != null || itemIcon != null || !icons.isEmpty());
			if (nativeLabel) updateAutomaticTooltip(!getMessage().getString().isBlank());
			long generation = OsqFonts.resourceGeneration();
			if (itemIcon != null) {
				// The outline uses the accent colour when hovered, focused or active.
				int ring = isHoveredOrFocused() || "active".equals(status) ? palette.acc : palette.ink4;
				g.renderOutline(getX(), getY(), getWidth(), getHeight(), ring);
			}
			if (itemIcon != null) {
				var item = itemIcon.get();
				if (item != null && !item.isEmpty()) {
					// A non-empty item is centred as a 16 px square and ends drawing, so no icon
					// or label follows.
					g.renderItem(item, getX() + (getWidth() - 16) / 2, Math.round(getY() + center - 8));
					return;
				}
			}

			if (nativeIcon != null) {
				// The cog swaps to its disabled art; any other native icon is drawn at half
				// opacity when disabled.
				var rendered = !this.active && nativeIcon == Icon.COG ? Icon.COG_DISABLED : nativeIcon;
				// Icon size is at most 16 and otherwise the shorter side minus 6; e.g. a 20x20
				// button gives 14.
				float size = Math.min(16, Math.min(getWidth(), getHeight()) - 6);
				var ink = OsqIconInk.center(rendered);
				g.pose().pushPose();
				// Translates so the icon's ink centre, not its frame centre, lands on the button
				// centre.
				g.pose().translate(getX() + getWidth() / 2f - ink.x() * size,
						getY() + center - ink.y() * size, 0);
				g.pose().scale(size / rendered.width, size / rendered.height, 1);
				rendered.getBlitter().dest(0, 0)
						.opacity(!this.active && nativeIcon != Icon.COG ? .5f : 1f).blit(g);
				g.pose().popPose();
				return;
			}
			var rendered = new ArrayList<ButtonIcon>(icons.size());
			float iconRun = 0;
			for (var icon : icons) {
				String source = iconName == null ? null : String.valueOf(iconName.get());
				// Icon tint variant: "dis" when disabled; on light palettes "ink" on hover, else
				// "white"; on dark palettes "white" for danger or confirm, "inv" for active, else
				// "ink".
				String color = !active ? "dis"
						: !palette.dark ? (status.equals("hover") ? "ink" : "white")
						: (status.equals("danger") || status.equals("confirm")) ? "white"
						: status.equals("active") ? "inv" : "ink";
				String sprite = iconSprites.resolve(generation, icon.sprite, source, color,
						OsqUi::spriteExists);
				var ink = OsqIconInk.center(sprite);
				var item = new ButtonIcon(icon, sprite, ink, ink.fitWidth(icon.w, icon.h),
						ink.fitHeight(icon.w, icon.h));
				rendered.add(item);
				iconRun += item.visibleWidth();
			}
			// Three pixels between neighbouring icons, none after the last.
			iconRun += Math.max(0, icons.size() - 1) * 3; // icon runs keep a visible gap
			// Side padding is 3 px without a text template, else 4 px up to 64 px wide and 7 px
			// above that.
			float side = labelTemplate == null ? 3 : getWidth() <= 64 ? 4 : 7;
			float gap = icons.isEmpty() ? 0 : getWidth() <= 64 ? 3 : 6;
			// Width left for the label, never below 1; e.g. width 80, side 7, one 10 px icon and
			// gap 6 leave 80 - 14 - 10 - 6 = 50.
			float bounds = Math.max(1, getWidth() - side * 2 - iconRun - gap);
			String plain = getMessage().getString();
			var reference = labelTemplate == null ? fallbackLabel : labelTemplate;
			// Letter spacing is added between code points, so n characters add n-1 gaps.
			float spacing = Math.max(0, plain.codePointCount(0, plain.length()) - 1)
					* reference.letterSpacing;
			float fullTextWidth = Math.max(0, OsqFonts.widthF(Minecraft.getInstance().font, plain,
					OsqFonts.id(reference.fontId), reference.size) + spacing);
			float textWidth = Math.min(bounds, fullTextWidth);
			// With a visible label, the tooltip appears only when the text would be cut to fit.
			if (!nativeLabel) updateAutomaticTooltip(fullTextWidth > bounds);
			// Centres icons, gap and text as one run; e.g. x=100, width 80, icons 10, gap 6, text
			// 30 give a left of 100 + (80 - 46) / 2 = 117.
			float contentLeft = getX() + (getWidth() - iconRun - (labelTemplate == null ? 0 : gap + textWidth)) / 2;
			float x = contentLeft;
			for (var item : rendered) {
				var entry = item.entry();
				// Icon entries belong to the shared layout, so each field touched is saved and
				// restored around the draw.
				String prevSprite = entry.sprite;
				float prevX = entry.x, prevY = entry.y, prevW = entry.w, prevH = entry.h;
				Float prevDrawX = entry.drawX, prevDrawY = entry.drawY;
				entry.drawX = null; entry.drawY = null; entry.sprite = item.sprite();
				entry.w = item.width(); entry.h = item.height();
				// Places the sprite so its ink centre sits in the middle of its visible width.
				entry.x = x + item.visibleWidth() / 2 - item.ink().x() * entry.w;
				entry.y = getY() + center - item.ink().y() * entry.h;
				x += item.visibleWidth() + 3;
				OsqLayout.drawSprite(g, entry, 0, 0);
				entry.sprite = prevSprite; entry.x = prevX; entry.y = prevY; entry.w = prevW; entry.h = prevH;
				entry.drawX = prevDrawX; entry.drawY = prevDrawY;
			}
			if (labelTemplate != null) {
				float prevW = labelTemplate.w, prevX = labelTemplate.x;
				String prevAlign = labelTemplate.alignment;
				Float prevDraw = labelTemplate.drawX;
				labelTemplate.drawX = null;
				// With no icons the label spans the padded button; otherwise it starts after the
				// icon run and gap.
				labelTemplate.x = icons.isEmpty() ? getX() + side : contentLeft + iconRun + gap;
				labelTemplate.w = icons.isEmpty() ? getWidth() - side * 2 : Math.max(1, textWidth);
				labelTemplate.alignment = "center";
				String prevColor = labelTemplate.color;
				Float prevCenter = labelTemplate.centerY;
				labelTemplate.centerY = getY() + center;
				labelTemplate.color = v.textColor(palette, kind, status, active);
				layout.renderSingleLine(g, Minecraft.getInstance().font, labelTemplate, getMessage(), 0, 0);
				// Restores the template so the layout entry is unchanged between frames.
				labelTemplate.w = prevW; labelTemplate.x = prevX; labelTemplate.alignment = prevAlign;
				labelTemplate.drawX = prevDraw; labelTemplate.color = prevColor; labelTemplate.centerY = prevCenter;
				return;
			}
			// Buttons that have icons but no text template draw no fallback label.
			if (!icons.isEmpty()) return;
			// The fallback label sets both a baseline 2 px below centre and a centreY.
			fallbackLabel.x = getX() + 3; fallbackLabel.baseline = getY() + center + 2f;
			fallbackLabel.centerY = getY() + center;
			fallbackLabel.w = getWidth() - 6;
			fallbackLabel.color = v.textColor(palette, kind, status, active);
			layout.renderSingleLine(g, Minecraft.getInstance().font, fallbackLabel, getMessage(), 0, 0);
		}

		private void updateAutomaticTooltip(boolean overflow) {
			// A tooltip set from outside is left alone; only the button's own overflow tooltip is
			// added or removed.
			if (getTooltip() != null && getTooltip() != overflowTooltip) return;
			if (overflow) {
				// A new Tooltip is built only when the message differs from the one last wrapped.
				if (!getMessage().equals(overflowMessage)) {
					overflowMessage = getMessage();
					overflowTooltip = Tooltip.create(overflowMessage);
				}
				setTooltip(overflowTooltip);
			} else setTooltip(null);
		}
	}

	/**
	 * Returns a key derived from the named splitter class's base font size, or 0 for any other
	 * splitter; the class is matched by name, so it is never linked when absent.
	 */
	private static int fieldScaleKey(Object splitter) {
		return splitter.getClass().getName().equals("icyllis.modernui.mc.text.ModernStringSplitter")
				? ModernFieldMetrics.baseSizeKey() : 0;
	}

	private static final class ModernFieldMetrics {
		/**
		 * Looked up once when the class initialises; null when the named class or field is
		 * missing.
		 */
		private static final Field SIZE = sizeField();
		private static Field sizeField() {
			try {
				// Loads without initialising the class, through this class's loader.
				return Class.forName("icyllis.modernui.mc.text.TextLayoutProcessor",
						false, OsqUi.class.getClassLoader()).getField("sBaseFontSize");
			} catch (ReflectiveOperationException | LinkageError ignored) { return null; }
		}
		static int baseSizeKey() {
			// Returns the float's bit pattern as an int key, using 8.0 when the field is missing
			// or unreadable.
			try { return Float.floatToIntBits(SIZE == null ? 8.0f : SIZE.getFloat(null)); }
			catch (IllegalAccessException ignored) { return Float.floatToIntBits(8.0f); }
		}
	}

	/** `EditBox` base + sprite-atlas border with an optional leading `/icons/` sprite. */
	private class SkinField extends EditBox {
		private final OsqLayout.Entry box;
		private final float inset;
		private final List<OsqLayout.Entry> icons;
		private final ResourceLocation face = Style.DEFAULT_FONT;
		private final Component hint;
		private final OsqLayout.Entry background = new OsqLayout.Entry();
		private final OsqFieldMeasurements measurements = new OsqFieldMeasurements();
		private final OsqLayout.Entry hintStyle = new OsqLayout.Entry();
		/**
		 * Widths are measured in the field's face, matching what renderContents draws.
		 */
		private final OsqFieldMeasurements.Measure measure = text ->
				OsqFonts.widthF(Minecraft.getInstance().font, text, face);
		private String shownValue = "";
		private Component shownText = Component.literal("");
		private int display, highlight, color;

		SkinField(OsqLayout.Entry box, int left, int top, Font font, Component hint) {
			// The text area starts after the icon inset, stops 4 px before the right edge and sits
			// 3 px below the top; e.g. box x=10 w=100 inset 14 gives left+24 and width 82.
			super(font, left + Math.round(box.x + fieldInset(box)), top + Math.round(box.y) + 3,
					Math.round(box.w - fieldInset(box) - 4), Math.round(box.h) - 4, hint);
			this.box = box;
			this.hint = hint;
			inset = fieldInset(box);
			hintStyle.size = 7.5f;
			hintStyle.fontId = face.toString();
			hintStyle.color = String.format("#%08X", palette.ink3);
			icons = layout.draw.stream().filter(e -> e.sprite != null && e.sprite.contains("/icons/")
					&& layout.owns(box, e)).toList();
			// EditBox's own border is turned off because renderWidget draws the sprite frame
			// instead.
			setBordered(false);
			setMaxLength(64);
			setTextColor(palette.ink);
			setTextColorUneditable(palette.disT);
			setTextShadow(false);
			// Each formatted run is styled in the field's face.
			setFormatter((s, i) -> OsqFonts.styled(Component.literal(s), face).getVisualOrderText());
		}

		/**
		 * The colour and highlight position are copied here because renderContents draws text and
		 * selection itself.
		 */
		@Override public void setTextColor(int color) { super.setTextColor(color); this.color = color; }
		@Override public void setHighlightPos(int position) { super.setHighlightPos(position); highlight = position; }

		@Override public void onClick(double mouseX, double mouseY) {
			var font = Minecraft.getInstance().font;
			var splitter = font.getSplitter();
			// Maps the click to a character index using the current scroll offset, so it matches
			// what was last drawn.
			int i = measurements.positionAt(getValue(), display, mouseX - getX(), font, splitter,
					OsqFonts.metricsGeneration(font), fieldScaleKey(splitter), measure);
			moveCursorTo(i, Screen.hasShiftDown());
		}

		@Override public void renderWidget(GuiGraphics g, int mx, int my, float pt) {
			if (!visible) return;
			background.sprite = sprite(isFocused() ? "field_focus" : "field_normal");
			// The frame is shifted back by the text inset and 3 px so it covers the whole layout
			// box.
			background.x = getX() - inset; background.y = getY() - 3;
			background.w = box.w; background.h = box.h; background.pad = box.pad;
			OsqLayout.drawSprite(g, background, 0, 0);
			for (var icon : icons) {
				float x = icon.x, y = icon.y;
				Float drawX = icon.drawX, drawY = icon.drawY;
				icon.drawY = null; icon.drawX = null;
				var ink = OsqIconInk.center(icon.sprite);
				// The icon's offset within the box is re-based on the widget's current position,
				// then restored after drawing.
				icon.x = background.x + icon.x - box.x;
				icon.y = background.y + box.h / 2f - ink.y() * icon.h;
				OsqLayout.drawSprite(g, icon, 0, 0);
				icon.x = x; icon.y = y; icon.drawX = drawX; icon.drawY = drawY;
			}

			renderContents(g);
		}

		private void renderContents(GuiGraphics g) {
			var font = Minecraft.getInstance().font;
			String value = getValue();
			int cursor = getCursorPosition();
			var splitter = font.getSplitter();
			// Measurements update the scroll offset, visible end and visible substring for this
			// cursor; display is stored for the next frame and for clicks.
			measurements.layout(value, cursor, display, getWidth(), font, splitter,
					OsqFonts.metricsGeneration(font), fieldScaleKey(splitter), measure);
			display = measurements.display();
			int limit = measurements.end();
			String visible = measurements.visibleText();
			// A new Component is built only when the visible text changes.
			if (!shownValue.equals(visible)) { shownValue = visible; shownText = Component.literal(visible); }
			Component text = value.isEmpty() ? hint : shownText;
			float centerY = getY() - 3 + box.h / 2f;
			float textY = centerY + OsqFonts.centeredBaselineOffset(text, face, 7.5f);
			// The hint shows only while the field is empty and unfocused; an empty focused field
			// draws its empty text and the cursor.
			if (value.isEmpty() && !isFocused()) {
				hintStyle.x = getX(); hintStyle.centerY = centerY; hintStyle.w = getWidth();
				layout.renderSingleLine(g, font, hintStyle, hint, 0, 0);
			} else OsqFonts.draw(g, font, shownText, face, 7.5f, getX(), textY, active ? color : palette.disT, 0f);

			// Cursor and highlight fill an 8 px band around the vertical centre.
			int textTop = Math.round(centerY - 4);
			int textBottom = textTop + 8;
			float cursorX = getX() + measurements.cursorWidth();
			// The cursor blinks in 300 ms on and off phases.
			if (isFocused() && Util.getMillis() / 300 % 2 == 0)
				g.fill(Math.round(cursorX), textTop, Math.round(cursorX) + 1, textBottom,
						active ? color : palette.disT);
			// The highlight end is clamped to the visible range before its x is measured.
			int highlighted = Math.clamp(highlight, display, limit);
			if (highlighted != cursor && !getHighlighted().isEmpty()) {
				int highlightX = Math.round(getX() + measurements.widthTo(highlighted, measure));
				g.fill(RenderType.guiTextHighlight(), Math.min(highlightX, Math.round(cursorX)), textTop,
						Math.max(highlightX, Math.round(cursorX)), textBottom, 0xFF6688FF);
			}
		}
	}

	static String compact(long v) {
		return DisplayNumbers.compact(v);
	}

	private static boolean spriteExists(String sprite) {
		var id = ResourceLocation.parse(sprite);
		// E.g. "molecularmanipulator:osq_light/button_hover" is checked as
		// textures/gui/sprites/osq_light/button_hover.png in the same namespace.
		return Minecraft.getInstance().getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(
				id.getNamespace(), "textures/gui/sprites/" + id.getPath() + ".png")).isPresent();
	}
}
