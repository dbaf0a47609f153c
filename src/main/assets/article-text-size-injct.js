var articleFontSize = "[[FONTSIZE]]";

function setFontSizeTo(size) {
    articleFontSize = size;
    document.body.style.fontSize = size;
}

function changeFontSize(step) {
    var size = Math.max(12, Math.min(60, parseInt(articleFontSize, 10) + step)) + "px";
    setFontSizeTo(size);
    return size;
}

function increaseTextSize() {
    Android.increaseTextSize(changeFontSize(2));
}

function decreaseTextSize() {
    Android.decreaseTextSize(changeFontSize(-2));
}

setFontSizeTo(articleFontSize);
